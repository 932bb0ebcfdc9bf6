/*
 * Reports a TextView's line count to an optional listener once the view has been laid out, keeping
 * the count in a field as well.
 */
package com.galvetia.oamanager.entity;

import android.widget.TextView;

public class GetLines {

	private int lines = 0;

	public void getLines(final TextView textGvContent,final OnGetLinesListener mosl) {
		
		// Posting defers the read until after layout, because getLineCount() returns 0 while the
		// TextView has no layout yet.
		textGvContent.post(new Runnable() {
			
			@Override
			public void run() {
				lines  = textGvContent.getLineCount(); //获取文本行数  
				
				if (mosl!=null) {
					mosl.onSuccess(lines);
				}
			}
		});
		
		
	}
	
	
	public interface OnGetLinesListener{
		public void onSuccess(int lines);
	}

}
