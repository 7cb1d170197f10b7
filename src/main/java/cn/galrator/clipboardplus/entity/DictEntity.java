package cn.galrator.clipboardplus.entity;

import java.util.List;

/**
 * 翻译结果: the query and its translations, filled by Api.youdao from the answer.
 */
public class DictEntity {

    private String query;
    private List<String> translation;

    public DictEntity(String query, List<String> translation) {
        this.query = query;
        this.translation = translation;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getTranslation() {
        return translation;
    }
}
