/*
 * On receiving any broadcast, it sets SettingHelper.mTextFlag and starts ProtectorService, which
 * in turn starts the accessibility KernelService.
 */
package cn.galrator.clipboardplus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galrator.clipboardplus.helper.SettingHelper;

// 开机自启动
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SettingHelper.mTextFlag = true;
		ProtectorService.start();
	}
}
