package com.lanrelor.telva.interfaz;

/**
 * Only the video URL is passed to the receiver.
 */
public interface IOnClickVideoItem {

	//Click sobre un video
	void onClickVideoItem(String urlVideo);
	
}
