public final class UrlScreen extends PortalScreen implements Runnable {

	private String url;
	private String token = null;
	private boolean ready;
	
	public UrlScreen() {
		
		String b;
		if ((b = (String) SpriteCanvas.readEntry(51, true)) != null) {
			this.url = MainCanvas.getProperty(b);
		}
		if (url != null && url.trim().length() == 0) {
			url = null;
		}		
		if (url != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			String url2 = url.substring(url.indexOf("://") + 3,url.length());
			if (url2.indexOf("/") == -1) {
				url = url + "/";
			} else if (url2.indexOf("/") != url2.length() - 1) {
				if (url2.charAt(url2.length() - 1) == '/') {
					url = url.substring(0,url.length() - 1);
				}
			}
		}
		
		if ((b = (String) SpriteCanvas.readEntry(37, true)) != null) {
			this.token = MainCanvas.getProperty(b);
		}
		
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
