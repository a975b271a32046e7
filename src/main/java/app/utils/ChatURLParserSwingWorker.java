/*
 * Resolves a URL in the background through HttpApi.parseUrlByServer, then reports the result to
 * the listener from done(), which SwingWorker runs on the event dispatch thread.
 */
package app.utils;

import app.HttpApi.HttpApi;

import javax.swing.SwingWorker;

public class ChatURLParserSwingWorker  extends SwingWorker<String, Void>{

	public interface  URLParserListener{
		void onSuccess(String url ,String title);
		void onFail(String url);
	}

	private final URLParserListener listener ;
	private final String url ;
	public ChatURLParserSwingWorker(String url,URLParserListener listener) {
		this.url = url ;
		this.listener = listener ;
	}

	@Override
	protected String doInBackground() throws Exception {
		return HttpApi.parseUrlByServer(url);
	}

	@Override
	protected void done() {
		try {
			String result = get();
			if(listener!=null){
				// A null or blank result counts as failure. If doInBackground threw, get throws
				// too, the error is printed and no callback runs.
				if(result==null||result.trim().length()==0){
					listener.onFail(url);
				}else{
					listener.onSuccess(url,result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
