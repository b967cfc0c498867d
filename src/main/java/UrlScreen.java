public final class UrlScreen extends PortalScreen implements Runnable {

	private String url;
	private String token = null;
	private boolean ready;
	
	/**
	 * Entries 51 and 37 name properties for the url and token; the screen is ready only when both
	 * are non-empty.
	 */
	public UrlScreen() {
		
		String key;
		if ((key = (String) SpriteCanvas.readEntry(51, true)) != null) {
			this.url = MainCanvas.getProperty(key);
		}
		if (url != null && url.trim().length() == 0) {
			url = null;
		}		
		if (url != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			String hostAndPath = url.substring(url.indexOf("://") + 3,url.length());
			if (hostAndPath.indexOf("/") == -1) {
				url = url + "/";
			} else if (hostAndPath.indexOf("/") != hostAndPath.length() - 1) {
				if (hostAndPath.charAt(hostAndPath.length() - 1) == '/') {
					url = url.substring(0,url.length() - 1);
				}
			}
		}
		
		if ((key = (String) SpriteCanvas.readEntry(37, true)) != null) {
			this.token = MainCanvas.getProperty(key);
		}
		
		// An empty token counts as absent.
		if ("".equals(this.token)){
			this.token = null;
		}
		
		ready = this.token != null && url != null;
		
		super.state = 0;
	}
	
	public final boolean validate(Object[] o) {
		return true;
	}
	public final void setMode(byte mode) {}
	public final boolean isReady(){
		return ready;
	}
	
	public final void reset() {}
	
	public final void run() {}
}
