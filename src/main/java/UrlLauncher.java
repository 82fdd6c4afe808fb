//UrlLauncher — opens a URL on a background Thread: calls platformRequest unless
//"APP-RUNNING-ON-PLATFORMREQUEST" is "0", in which case it stores the URL in GloftDIRU.pendingUrl
//and switches to state 3; if platformRequest fails, the URL is stored as well.
public final class UrlLauncher extends Thread {

    private final String url;
    
    public UrlLauncher(String url) {
        this.url = url;
    }

    /**
     * Runs on its own thread because platformRequest may block.
     */
    public final void run() {
        boolean deferred = false;
        try {
            // A missing property makes trim throw, which is treated as "not 0".
            deferred = GameState.midlet.getAppProperty("APP-RUNNING-ON-PLATFORMREQUEST").trim().equals("0");
        } catch(Exception _ex) {
            deferred = false;
        }
        try {
            if(deferred) {
                GloftDIRU.pendingUrl = url;
                GameState.nextState = 3;
            } else {
                GameState.midlet.platformRequest(url);
            }
        } catch(Exception _ex) {
            // A failed request keeps the URL but, unlike the property path, leaves nextState
            // unchanged.
            GloftDIRU.pendingUrl = url;
        }
    }

}
