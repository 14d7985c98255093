/*
 * Indexes text by its pinyin readings. analyzeIndex optionally normalizes the text, applies
 * BeforeAnalyzerDeal.removeSAndCorrectWords, and passes the result to the base split routine with
 * the setting-index command. The overridden five-argument SplitAndAnalyzeIndex sends text to the
 * inherited mDaUtil analyzer and adds every pinyin reading of every returned term to the given
 * list.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.DATermInfo;
import com.search.dalib.NlpResponse;
import com.search.queryparser.utils.BeforeAnalyzerDeal;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

public class PinYinDMPTextParser extends BaseTextParser {
	private static final String TAG = PinYinDMPTextParser.class.getSimpleName();
	private static final String COMMAND = "COMMAND_SETTING_INDEX";

	
	public PinYinDMPTextParser() {
		QpLog.d(TAG, String.format("Start to create textParser[%s]", PinYinDMPTextParser.class.getSimpleName()));
	}
	
	/**
	 * Returns a three-way Boolean: null when the text is empty or mDaUtil is unset, false when the
	 * analyzer gives no response, and true otherwise, even if the response lists no terms.
	 * isNormalized is not read.
	 */
	@Override
	public Boolean SplitAndAnalyzeIndex(IndexTermList list, String text,
			boolean isNormalized, String command, int offset) {

		if (TextUtils.isEmpty(text)) {
			QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the text is NULL!", PinYinDMPTextParser.class.getSimpleName()));
			return null;
		}
		QpLog.d(TAG, "this time the offset = " + offset);
		
		if (null == mDaUtil) {
			QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!", PinYinDMPTextParser.class.getSimpleName()));
			return null;
		}
		NlpResponse nr = mDaUtil.analyze(text, command);
		if (null == nr) {
			QpLog.w(TAG, "mDaUtil nr is null");
			return false;
		}
		List<DATermInfo> dATermInfos = nr.getTerms();
		QpLog.d(TAG, "mDaUtil analyze-------->start,dATermInfos:" + dATermInfos);

		if (null != dATermInfos) {
			for (DATermInfo dATermInfo : dATermInfos) {
				QpLog.d(TAG, "analyze: "+dATermInfo.getTerm());
				
				List<String> pinyins = dATermInfo.getPinyinList();
				int pos = dATermInfo.getPos();

				// All readings of one term share its position shifted by offset; a term at 2 with
				// offset 10 and two readings adds both at 12.
				for (String pinyin : pinyins) 
					list.addTerm(pinyin, pos + offset);
			}
		}

		return true;
	}

	@Override
	public IndexTermList analyzeIndex(String text, boolean isNormalized,
			Bundle extras) {
		
		if(isNormalized)
		    text = normalize(text);
		
		text = BeforeAnalyzerDeal.removeSAndCorrectWords(text);
		return super.SplitAndAnalyzeIndex(text, isNormalized, COMMAND);
	}

}
