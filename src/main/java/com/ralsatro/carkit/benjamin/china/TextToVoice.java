/*
 * Speaks the text in DataClass.TTS_Data through Android's TextToSpeech engine. Each new instance
 * shuts down the engine held in the static mTts and creates a new one, and the speaking happens
 * later in onInit(). The text must therefore already be in DataClass.TTS_Data when the engine
 * finishes initializing. It is cleared only after a first speak() call that succeeds.
 */
package com.ralsatro.carkit.benjamin.china;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TextToVoice implements TextToSpeech.OnInitListener {
	
	/* CONSTANTS */
	public static final int TTS_FAIL = 0;
	public static final int SMS_READER_NUMBER = 1;
	public static final int SMS_READER_BODY = 2;
	public static final int CALENDER_READER = 3;
	public static final int WEATHRER_READER = 4;
	public static final int EMAIL_READER = 5;
	public static final int SPEECH = 10;
	
	/* VARIABLES */
	private Context mContext;
	/**
	 * Static, so only one engine exists at a time across all instances.
	 */
	public static TextToSpeech mTts;
	

	/** Speaks DataClass.TTS_Data as soon as the TTS engine is initialized **/
	public int select=0;
	public TextToVoice(Context context, int Select) {
		
		mContext = context;
		// The engine this one replaces is released. Speaking waits for onInit, which the engine
		// calls once it has finished initializing.
		if (mTts != null)
			mTts.shutdown();
		mTts = new TextToSpeech(mContext,this);
		select = Select;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				// The language is US English whatever text is queued, and a missing or unsupported
				// language only logs and speaks nothing.
				int result = mTts.setLanguage(Locale.US);
				mTts.setSpeechRate(DataClass.Tts_Speed_Setting); //( 设置将文本转语音的语速)
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					LogShow("TTS ERROR");
				} else {
					LogShow("TTS SETTING SUCEESS = " + DataClass.TTS_Data);
					HashMap<String, String> speakParams = new HashMap<String, String>();
	                // Output goes to the music stream, so the media volume controls it.
	                speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
	               
	                // QUEUE_FLUSH drops anything still queued, and the run of commas is placed
	                // before the text on every attempt.
	                int speakResult=mTts.speak(" , , , , , "+DataClass.TTS_Data,TextToSpeech.QUEUE_FLUSH,speakParams);

	                if(speakResult==TextToSpeech.ERROR) {
	                	LogShow("ERROR");
	                	// retry a limited number of times
	                	int Count=0;
	                	// The loop stops at the first success or after six further calls: Count
	                	// runs from 0 to 5, with a break once the call made at Count 5 has
	                	// returned. DataClass.TTS_Data is not cleared on this path.
	                	while(speakResult!=TextToSpeech.SUCCESS) {
	                		speakResult = mTts.speak(" , , , , , " +DataClass.TTS_Data,
	        						TextToSpeech.QUEUE_FLUSH,speakParams);
	                		if(Count==5)
	                			break;
	                		Count++;
	                	}
	                } else if(speakResult==TextToSpeech.SUCCESS) {
	                	LogShow("SUCCESS");
	                	// Clearing the text keeps a later engine init from speaking the same text
	                	// again.
	                	DataClass.TTS_Data="";
	                	
	                }
	                
				} // else
		} catch (NullPointerException e) {
			LogShow("TTS NULL POINTER EXCEPTION");
		} catch(IllegalStateException e) {
			LogShow("TTS ILLEGAL STATE EXCEPTION");
		}
	} // if
} // oninit
	
	

	public void LogShow(String logString) {
		Log.i("TextToVoice", logString + "\n");
	}
}
