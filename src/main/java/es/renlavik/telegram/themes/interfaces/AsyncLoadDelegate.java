package es.renlavik.telegram.themes.interfaces;

public interface AsyncLoadDelegate {

    /**
     * updateDataTv is overloaded: one form takes display text, the other a string resource id.
     */
    void asyncIncomplete(String result, String host);
    void updateLoading(String msg);
    void asyncComplete(String msg);
    void updateDataTv(String msg);
    void updateDataTv(int resId);

}
