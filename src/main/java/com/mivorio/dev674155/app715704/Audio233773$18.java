package com.mivorio.dev674155.app715704;

final class Audio233773$18 implements Runnable {
	final Audio233773 audio;
	final AudioItem item;

	Audio233773$18(Audio233773 paramAudio233773, AudioItem paramAudioItem) {
		audio = paramAudio233773;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		// This does the same as the track-info callback given null info, except that access$5300
		// runs before the fields are set.
		audio.removeDialog(3);
		Audio233773.access$5100(audio);
		Audio233773.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.url;
		Audio233773.access$4900(audio);
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}
}
