package es.renlavik.telegram.themes.interfaces;

public interface AsyncLoadDelegate {

    /**
     * updateDataTv is overloaded: one form takes display text, the other an int type code.
     */
    void asyncIncomplete(String sTheme, String sDate);
    void updateLoading(String msg);
    void asyncComplete(String msg);
    void updateDataTv(String msg);
    void updateDataTv(int type);

}
