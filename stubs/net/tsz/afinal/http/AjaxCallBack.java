// Replacement for afinal's AjaxCallBack: the callback FinalHttp runs on the main thread (callers override both and call super).
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
