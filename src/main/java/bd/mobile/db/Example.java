/*
 * Plain holder for one example record: an id, the example text, and a source name and source link.
 * It does no database work itself, and its fields stay at 0 and null until set.
 */
package bd.mobile.db;

public class Example {

    private int id;
    private String example;
    private String source;
    private String source_url;

    public int getId() {
        return id;
    }

    public String getExample() {
        return example;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl() {
        return source_url;
    }

    public void setId(int pId) {
        id = pId;
    }

    public void setExample(String pExample) {
        example = pExample;
    }

    public void setSource(String pSource) {
        source = pSource;
    }

    public void setSourceUrl(String pSourceUrl) {
        source_url = pSourceUrl;
    }

    /**
     * Assigns all four fields in one call, so a field given null is left null.
     */
    public void setValues(int pId, String pExample, String pSource, String pSourceUrl){
        setId(pId);
        setExample(pExample);
        setSource(pSource);
        setSourceUrl(pSourceUrl);
    }

}
