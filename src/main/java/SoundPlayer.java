import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private MMPoolMIDlet midlet;

	private Player[] players = new Player[8];

	private char[] playState = new char[8];

	private char[] priorities = new char[8];

	private VolumeControl volumeControl;

	private String basePath;

	private Player music;

	private VolumeControl musicControl;

	private String currentTrack;

	byte effectVolume;

	byte musicVolume;

	final void setMidlet(MMPoolMIDlet mmpoolmidlet) {
		midlet = mmpoolmidlet;
	}

	final void loadSounds(String prefix) {
		basePath = prefix;
		for (int i = 0; i < 8; i++) {
			playState[i] = '\0';
		}

		players[0] = createPlayer("hit1.wav", "audio/x-wav");
		players[1] = createPlayer("hit2.wav", "audio/x-wav");
		players[2] = createPlayer("pocket.wav", "audio/x-wav");
		players[3] = createPlayer("cushion.wav", "audio/x-wav");
		players[4] = createPlayer("cue.wav", "audio/x-wav");
		players[5] = createPlayer("cursor.wav", "audio/x-wav");
		players[6] = createPlayer("select.wav", "audio/x-wav");
		players[7] = createPlayer("no.wav", "audio/x-wav");

		priorities[0] = '\b';
		priorities[1] = '\007';
		priorities[2] = '\n';
		priorities[3] = '\005';
		priorities[4] = '\005';
		priorities[5] = '\001';
		priorities[6] = '\003';
		priorities[7] = '\002';
		music = createPlayer("game.mid", "audio/midi");
		currentTrack = music == null ? "" : "game.mid";
	}

	private Player createPlayer(String s, String s1) {
		Player player = null;
		try {
			String s2 = (new StringBuffer()).append(basePath).append(s).toString();
			player = Manager.createPlayer(getClass().getResourceAsStream(s2), s1);
			player.realize();
			player.prefetch();
			player.setLoopCount(1);
			player.setMediaTime(0L);
		} catch (IOException ioexception) {
			System.out.println(ioexception.getMessage());
		} catch (MediaException mediaexception) {
			System.out.println(mediaexception.getMessage());
		}
		return player;
	}

	final void playEffect(char c) {
		if (effectVolume != 0) {
			boolean flag = false;

			if ((musicVolume == 0) && (effectVolume != 0)) {
				for (int i = 0; i < 8; i++) {
					Player player;
					if (((player = players[i]) != null) && (player.getState() == 400)) {
						flag = true;
						if (priorities[c] > priorities[i]) {
							try {
								player.stop();
								Player player1 = players[c];
								if (player1 == null) {
									return;
								}
								volumeControl = ((VolumeControl) player1.getControl("VolumeControl"));
								if (volumeControl != null) {
									volumeControl.setLevel(effectVolume);
								}
								player1.start();
							} catch (MediaException mediaexception) {
							}
						}
					}
					if (flag) {
						return;
					}
				}

				try {
					Player player;
					if ((player = players[c]) != null) {
						volumeControl = ((VolumeControl) player.getControl("VolumeControl"));
						if (volumeControl != null) {
							volumeControl.setLevel(effectVolume);
						}
						player.start();
					}
				} catch (MediaException mediaexception1) {
				}
			}
		}
	}

	final void stopMusic() {
		if (music == null) {
			return;
		}
		try {
			music.stop();
		} catch (MediaException mediaexception) {
		}
		music.close();
		music = null;
		currentTrack = "";
	}

	final void playMusic(boolean flag) {
		if (musicVolume != 0 && !midlet.paused) {
			String s;
			if (flag) {
				s = "theme.mid";
			} else {
				s = "game.mid";
			}
			boolean loop_flag = true;
			if (s.compareTo(currentTrack) != 0) {
				stopMusic();
				try {
					music = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(this.basePath).append(s).toString()), "audio/midi");
					music.realize();
					currentTrack = s;
				} catch (IOException ioexception) {
				} catch (MediaException mediaexception) {
				}
			}
			if (music != null) {
				volumeControl = (VolumeControl) music.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(musicVolume);
					loop_flag = false;
				}
				if (music.getState() != 400) {
					music.setLoopCount(loop_flag ? 1 : 32767);
					try {
						music.start();
					} catch (MediaException mediaexception1) {
					}
				}
			}
		}
	}

	final void releaseMusic() {
		if (music != null) {
			try {
				music.stop();
			} catch (MediaException mediaexception) {
			}
			music.close();
			music = null;
			currentTrack = "";
		}
	}

	public final void applyMusicVolume() {
		if (music != null) {
			musicControl = (VolumeControl) music.getControl("VolumeControl");
			if (musicControl != null) {
				musicControl.setLevel(musicVolume);
			}
		}
	}
}
