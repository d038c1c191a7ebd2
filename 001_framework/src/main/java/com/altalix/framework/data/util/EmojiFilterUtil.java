/*
 * Before storage, turns each supplementary code point into the text [emoji:lowercase hex], so
 * U+1F600 becomes [emoji:1f600]; after reading, turns such text back into the character.
 * unChangeEmojiParam applies the reverse to every item field named by a param or out config of
 * type emoji. It rewrites the item maps in place.
 */
package com.altalix.framework.data.util;

import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji特殊字符处理：MySQL的utf8字段不能保存基本多文种平面以外的字符，
 * 入库前转换为[emoji:十六进制码点]的文本，读取后再转换回来
 */
public class EmojiFilterUtil {

	private static final Pattern EMOJI_TEXT = Pattern.compile("\\[emoji:([0-9a-f]+)\\]");

	/**
	 * 将基本多文种平面以外的字符转换为文本
	 */
	public static String changeEmoji(String source) {
		StringBuilder result = new StringBuilder();
		// Walking code points keeps each surrogate pair together. Walking chars would meet the two
		// halves separately; neither half counts as a supplementary code point, so both would be
		// copied unchanged.
		source.codePoints().forEach(codePoint -> {
			if (Character.isSupplementaryCodePoint(codePoint)) {
				result.append("[emoji:").append(Integer.toHexString(codePoint)).append("]");
			} else {
				result.appendCodePoint(codePoint);
			}
		});
		return result.toString();
	}

	/**
	 * 将转换后的文本恢复为原字符
	 */
	private static String unChangeEmoji(String source) {
		Matcher matcher = EMOJI_TEXT.matcher(source);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// The group is read as base 16, so 1f600 gives 128512, which toChars turns back into
			// its surrogate pair.
			matcher.appendReplacement(result, new String(Character.toChars(Integer.parseInt(matcher.group(1), 16))));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * 按hex中类型为emoji的param及out字段，恢复结果集中的Emoji字符
	 */
	public static void unChangeEmojiParam(Hex hex, DaoResult daoResult) {
		// Copying into a new list means adding the out configs leaves the hex's own param list
		// unchanged.
		List<Map> configs = new ArrayList<Map>(hex.getParamList());
		configs.addAll(hex.getOutList());
		for (Map config : configs) {
			if (!"emoji".equals(config.get("type"))) {
				continue;
			}
			for (Object item : daoResult.getItems()) {
				Map itemMap = (Map) item;
				Object value = itemMap.get(config.get("name"));
				if (value != null) {
					itemMap.put(config.get("name"), unChangeEmoji(value.toString()));
				}
			}
		}
	}
}
