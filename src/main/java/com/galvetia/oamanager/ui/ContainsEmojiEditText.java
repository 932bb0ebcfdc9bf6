/*
 * An EditText whose constructor appends a filter that strips the characters isEmoji matches from
 * typed or pasted text.
 */
package com.galvetia.oamanager.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 不能输入表情的输入框:输入或粘贴的文字中的表情字符被过滤掉。
 */
public class ContainsEmojiEditText extends EditText {

	public ContainsEmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 保留布局里已有的过滤器(如maxLength),再加上表情过滤
		InputFilter[] old = getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new EmojiFilter();
		setFilters(filters);
	}

	/**
	 * 去掉表情字符;没有表情时返回null,原样接受输入。
	 */
	private static class EmojiFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The builder is created only at the first match and is seeded with the characters
			// before it. For "ab", then a surrogate pair, then "c", the result is "abc". Returning
			// a String drops any spans the source carried.
			StringBuilder sb = null;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (isEmoji(c)) {
					if (sb == null) {
						sb = new StringBuilder(source.subSequence(start, i));
					}
				} else if (sb != null) {
					sb.append(c);
				}
			}
			return sb == null ? null : sb.toString();
		}
	}

	/**
	 * 代理对(补充平面的表情)、符号区和表情的连接/变体字符都算表情。
	 */
	private static boolean isEmoji(char c) {
		// Any surrogate char matches, so every character outside the basic multilingual plane is
		// removed, whether or not it is an emoji.
		return Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF) || (c >= 0x2B00 && c <= 0x2BFF)
				|| c == 0x200D || c == 0x20E3 || c == 0xFE0F;
	}
}
