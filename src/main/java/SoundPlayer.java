/*
 * Preloads eight sound-effect players from a resource prefix and gives each one a priority that
 * decides which effect may interrupt another. A separate music player switches between a menu
 * track and a game track and is rebuilt only when the track changes. Volumes come from
 * effectVolume and musicVolume, and a volume of 0 disables that channel. loadSounds must run
 * before any playback, because it sets basePath and creates the players.
 */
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

	final void setMidlet(MMPoolMIDlet midlet) {
		this.midlet = midlet;
	}

	final void loadSounds(String prefix) {
		basePath = prefix;
		for (int i = 0; i < 8; i++) {
			playState[i] = 0;
		}

		// Effect numbers passed to playEffect index these slots, from 0 (hit1) to 7 (no).
		players[0] = createPlayer("hit1.wav", "audio/x-wav");
		players[1] = createPlayer("hit2.wav", "audio/x-wav");
		players[2] = createPlayer("pocket.wav", "audio/x-wav");
		players[3] = createPlayer("cushion.wav", "audio/x-wav");
		players[4] = createPlayer("cue.wav", "audio/x-wav");
		players[5] = createPlayer("cursor.wav", "audio/x-wav");
		players[6] = createPlayer("select.wav", "audio/x-wav");
		players[7] = createPlayer("no.wav", "audio/x-wav");

		// A higher number may interrupt a lower one; for example, pocket (10) can stop cursor (1),
		// but cursor cannot stop hit1 (8).
		priorities[0] = 8;
		priorities[1] = 7;
		priorities[2] = 10;
		priorities[3] = 5;
		priorities[4] = 5;
		priorities[5] = 1;
		priorities[6] = 3;
		priorities[7] = 2;
		music = createPlayer("game.mid", "audio/midi");
		currentTrack = music == null ? "" : "game.mid";
	}

	/**
	 * Returns null when the resource can't be loaded or realized, and callers skip null players;
	 * realize and prefetch are done here so that start has less work to do.
	 */
	private Player createPlayer(String name, String type) {
		Player player = null;
		try {
			String path = (new StringBuffer()).append(basePath).append(name).toString();
			player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
			player.realize();
			player.prefetch();
			player.setLoopCount(1);
			player.setMediaTime(0L);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (MediaException e) {
			System.out.println(e.getMessage());
		}
		return player;
	}

	final void playEffect(int effect) {
		if (effectVolume != 0) {
			boolean busy = false;

			// Effects play only while music is muted, so the two channels never sound together.
			if ((musicVolume == 0) && (effectVolume != 0)) {
				// At the first playing effect found, the new effect stops it if its priority is
				// higher, then the method returns either way; it plays freely only when nothing is
				// playing.
				for (int i = 0; i < 8; i++) {
					Player player;
					if (((player = players[i]) != null) && (player.getState() == Player.STARTED)) {
						busy = true;
						if (priorities[effect] > priorities[i]) {
							try {
								player.stop();
								Player next = players[effect];
								if (next == null) {
									return;
								}
								volumeControl = ((VolumeControl) next.getControl("VolumeControl"));
								if (volumeControl != null) {
									volumeControl.setLevel(effectVolume);
								}
								next.start();
							} catch (MediaException e) {
							}
						}
					}
					if (busy) {
						return;
					}
				}

				try {
					Player player;
					if ((player = players[effect]) != null) {
						volumeControl = ((VolumeControl) player.getControl("VolumeControl"));
						if (volumeControl != null) {
							volumeControl.setLevel(effectVolume);
						}
						player.start();
					}
				} catch (MediaException e) {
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
		} catch (MediaException e) {
		}
		music.close();
		music = null;
		currentTrack = "";
	}

	final void playMusic(boolean inMenus) {
		if (musicVolume != 0 && !midlet.paused) {
			String track;
			if (inMenus) {
				track = "theme.mid";
			} else {
				track = "game.mid";
			}
			// The music loops up to 32767 times only when a volume control was found and set;
			// otherwise it plays once.
			boolean playOnce = true;
			// The player is rebuilt only when the requested track differs from currentTrack, so
			// repeated calls keep the music running.
			if (track.compareTo(currentTrack) != 0) {
				stopMusic();
				try {
					music = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(this.basePath).append(track).toString()), "audio/midi");
					music.realize();
					currentTrack = track;
				} catch (IOException e) {
				} catch (MediaException e) {
				}
			}
			if (music != null) {
				volumeControl = (VolumeControl) music.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(musicVolume);
					playOnce = false;
				}
				if (music.getState() != Player.STARTED) {
					music.setLoopCount(playOnce ? 1 : 32767);
					try {
						music.start();
					} catch (MediaException e) {
					}
				}
			}
		}
	}

	final void releaseMusic() {
		if (music != null) {
			try {
				music.stop();
			} catch (MediaException e) {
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
