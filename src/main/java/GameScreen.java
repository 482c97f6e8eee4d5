/*
 * Drives the game's screens for the midlet: update advances the screen of the given kind and
 * returns a code that selects the next screen, paintScreen draws it, dispatchEvent routes keys,
 * and changeState runs the side effects of each switch, including music. Keys reach the board as
 * bits in gameBoard.pendingActions, which dispatchEvent and changeState set and update consumes
 * one per frame. The more-games pages live in static MenuScreen fields: loadResources builds them,
 * the kind 21 branches drive and draw them, and they are cleared when the page ends. Menus are
 * filled through checkCondition, labelFor and the add methods, which read the unlocked level
 * range. Level progress and settings persist as the "gamedata" and "settings" records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	private DCRat rat;
	private BoardView gameBoard;
	private Image backgroundImage;
	/**
	 * Splash countdown in milliseconds; update returns -2 once it drops below zero, changeState
	 * sets 5000 for kind 20, and a confirm key sets it to 0.
	 */
	private int splashTime = 3000;
	private Animation animator;
	private MenuItem menu;
	/**
	 * Kind last passed to changeState; adjustItem focuses item 7 of template 0 only while this is
	 * 21.
	 */
	private int mode;
	/**
	 * Set by onResume and cleared by the next update, which then returns 5 at once for kind 25
	 * instead of updating the music.
	 */
	private boolean resumePending;
	/**
	 * Track passed to Platform.playSound, or -1 when none plays; updateMusic compares against it
	 * so the same track is not restarted.
	 */
	private int currentMusic = -1;
	/**
	 * True when the more-games screen ended by opening a URL (code 1); updateMusic is then skipped
	 * on switches into or out of kind 21.
	 */
	private boolean linkOpened;
	private int previousMode;
	/**
	 * -1 until a language is chosen, which makes condition 33 true and blocks action kind 5 from
	 * being refused; it is stored as the first byte of the "settings" record.
	 */
	private int languageIndex = -1;
	/**
	 * True when setting 5 (the link list parsed in loadResources) exists; it gates items 1 and 7
	 * of menu template 0.
	 */
	private boolean hasMoreGames;
	/**
	 * Starts as the ad controller's enabled state and is later set to whether the ad screen
	 * returned 4; labelFor then swaps item 0 of template 1 to string 35.
	 */
	private boolean linkMode = false;
	private AdController adManager;
	/**
	 * While false, each update sets GameMidlet.skipAdTime; changeState turns it on only for kinds
	 * 25 and 31.
	 */
	private boolean countsAdTime;
	/**
	 * Decided at loadStage(3, 0) from adManager.isEnabled(2); it selects whether stage 1 shows the
	 * ad and answers condition 34.
	 */
	private boolean hasAd;
	/**
	 * One-shot flag: the next update returns 0 without doing anything else.
	 */
	private boolean skipFrame;
	private OutlinedFont mainFont;
	private OutlinedFont overlayFont;

	/**
	 * 0 when play continues from currentLevel (actions 3 and 21), 1 when a level was picked from a
	 * menu (action 23); only mode 0 advances progress in actions 6 and 15.
	 */
	private int playMode;
	/**
	 * Bit 0x20000 is set by action 1 and is the only bit resetProgress keeps; changeState to kind
	 * 15 clears the low three bits.
	 */
	private int progressFlags;
	/**
	 * Highest unlocked level index, -1 when none, never raised above 8 by applyAction; items past
	 * it in templates 12 and 18 are disabled and show string 24.
	 */
	private int maxLevel = -1;
	/**
	 * Level that play resumes from; its value also picks between strings 6 and 7 for item 3 of
	 * template 0.
	 */
	private int currentLevel;

	static {
		int[] codes = { 51, 50, 52, 54, 50, 54 };
	}

	public GameScreen(DCRat rat, OutlinedFont extraFont, OutlinedFont mainFont, OutlinedFont spareFont,
			OutlinedFont overlayFont) {
		this.rat = rat;
		this.gameBoard = new BoardView(mainFont);
		this.mainFont = mainFont;
		this.overlayFont = overlayFont;
		// The same setting holds the "!.!"-separated link list that loadResources parses.
		this.hasMoreGames = Platform.getSetting((byte) 5) != null;
		this.adManager = Platform.createAdController();
		this.linkMode = this.adManager.enabled;

		try {
			new OutlinedFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215, -1);
		} catch (final Exception e) {
			// ignore
		}

		// loadProgress fails when no record exists or it is too short; resetProgress then writes
		// the defaults back.
		if (!this.loadProgress()) {
			this.resetProgress();
		}

		currentMusic = -1;
		byte[] setting;
		// Language precedence: setting 7 takes the platform language, a single available language
		// takes index 0, and a saved settings record overrides both.
		if (Platform.getSetting((byte) 7) != null) {
			this.languageIndex = Platform.getLanguage();
		} else if (Platform.getLanguages().length == 1) {
			this.languageIndex = 0;
		}
	
		if ((setting = Platform.readRecord("settings")) != null) {
			// A stored byte of -1 reads back as -1, so an unchosen language survives a save and
			// load.
			this.languageIndex = setting[0];
			this.rat.selectLanguage(this.languageIndex);
			Platform.setVolume(setting[1]);
		}
	
	}

	public final void onResume() {
		this.resumePending = true;
		this.currentMusic = -1;
	}

	/**
	 * Returns 0 for a skipped frame, -1 when the screen stays, and otherwise a code chosen by the
	 * branch for the given kind, such as -2 or -3 to leave a splash, ad or link screen.
	 */
	public final int update(final int kind, final int elapsed) {
		if (!this.countsAdTime) {
			GameMidlet.skipAdTime = true;
		}

		if (this.skipFrame) {
			this.skipFrame = false;
			return 0;
		}

		if (this.resumePending) {
			this.resumePending = false;
			// On resume into the game screen, code 5 is returned before music is restarted for it.
			if (kind == 25) {
				return 5;
			}

			this.updateMusic(kind);
		}

		switch (kind)
		{
		case 19:
		case 20:
			// Example: with splashTime 3000 and 40 ms frames, the 75th frame reaches 0 and the
			// 76th reaches -40, which returns -2.
			this.splashTime -= elapsed;
			if (this.splashTime < 0) {
				return -2;
			}
			break;

		case 21:
		{
			GameMidlet.skipAdTime = true;
			int result = 0;
			MenuScreen.clock += elapsed;

			int code;
			// With no parsed links, code 2 ends the screen on the first frame.
			if (MenuScreen.urls.length == 0) {
				code = 2;
			} else {
				// wantedPage 0 and up indexes menuItems; -1 selects the open-failed page and -2
				// the no-link page.
				MenuItem target = null;
				if (MenuScreen.wantedPage >= 0) {
					target = MenuScreen.menuItems[MenuScreen.wantedPage];
				} else if (MenuScreen.wantedPage == -1) {
					target = MenuScreen.openFailedPage;
				} else if (MenuScreen.wantedPage == -2) {
					target = MenuScreen.noLinkPage;
				}

				int[] hit;
				// A page change takes one frame: a new target is only installed and reset here,
				// and its update runs from the next frame on.
				if (MenuScreen.menuItem != null && MenuScreen.menuItem == target) {
					if ((hit = MenuScreen.menuItem.update(elapsed)) != null) {
						// On a negative page any hit leaves it: the no-link page returns to the
						// page that led there, the open-failed page ends with code 2.
						if (MenuScreen.shownPage < 0) {
							if (MenuScreen.shownPage == -2) {
								MenuScreen.wantedPage = MenuScreen.returnPage;
							} else {
								result = 2;
							}
						} else if (hit[1] == MenuScreen.openCommandId) {
							// A "nolink" entry shows the no-link page and remembers the current
							// page so it can come back.
							if ((MenuScreen.url = MenuScreen.urls[MenuScreen.shownPage]).equals("nolink")) {
								MenuScreen.returnPage = MenuScreen.shownPage;
								MenuScreen.wantedPage = -2;
							} else {
								// A successful open ends with code 1, which sets linkOpened; a
								// failed one switches to the open-failed page.
								final boolean opened = GameMidlet.openUrl(MenuScreen.url);
								if (opened) {
									result = 1;
								} else {
									MenuScreen.wantedPage = -1;
								}
							}
						} else {
							result = 2;
						}
					}
				} else {
					MenuScreen.shownPage = MenuScreen.wantedPage;
					MenuScreen.menuItem = target;
					target.reset();
				}

				// Clearing every static page reference on exit makes the next loadResources(21, 1)
				// build the pages afresh.
				if (result != 0) {
					MenuScreen.shownPage = 0;
					MenuScreen.wantedPage = 0;
					Platform.resetKeys();
					MenuScreen.menuItem = null;
					MenuScreen.menuItems = null;
					MenuScreen.openFailedPage = null;
					MenuScreen.noLinkPage = null;
					MenuScreen.leftIcon = null;
					MenuScreen.rightIcon = null;
				}
				code = result;
			}

			if (code != 0) {
				this.linkOpened = (code == 1);
				return -3;
			}

			break;
		}

		case 22:
		case 23:
		case 24:
		case 26:
		case 27:
		{
			// A nonzero result ends the ad screen; 4 turns on linkMode, and kind 24 leaves with -3
			// while the others leave with -2.
			final int adResult = this.adManager.handleKey(elapsed);
			if (adResult != 0) {
				this.linkMode = (adResult == 4);
				if (kind == 24) {
					return -3;
				}
				return -2;
			}
			break;
		}

		case 25:
		{
			// Bits 0x04, 0x08 and 0x10 are set by dispatchEvent for key codes 9, 0x17 and 13; only
			// one bit is consumed per frame, in the order 0x04, 0x08, 0x10, 0x20, giving codes 5,
			// 7, 8 and 6.
			if ((gameBoard.pendingActions & 0x04) != 0) {
				gameBoard.pendingActions &= ~0x04;
				return 5;
			}

			if ((gameBoard.pendingActions & 0x08) != 0) {
				gameBoard.pendingActions &= ~0x08;
				return 7;
			}

			if ((gameBoard.pendingActions & 0x10) != 0) {
				gameBoard.pendingActions &= ~0x10;
				return 8;
			}

			if ((gameBoard.pendingActions & 0x20) != 0) {
				gameBoard.pendingActions &= ~0x20;
				return 6;
			}

			// Bit 0x02 is set by changeState on entering kind 25; board states 2 and 5 register
			// commands 0x17 and 13, states 3, 4 and 6 register none, and every other state
			// registers command 9.
			if ((gameBoard.pendingActions & 0x02) != 0) {
				Platform.resetKeys();
				if (this.gameBoard.boardState == 2) {
					Platform.addCommand(0x17, 0);
					Platform.addCommand(13, 0);
				} else if (this.gameBoard.boardState == 5) {
					Platform.addCommand(0x17, 0);
					Platform.addCommand(13, 0);
				} else if (this.gameBoard.boardState != 5 && this.gameBoard.boardState != 6 && this.gameBoard.boardState != 3 && this.gameBoard.boardState != 4) {
					Platform.addCommand(9, 0);
				}

				gameBoard.pendingActions &= ~0x02;
			}

			final int state = gameBoard.boardState;
			// advance the board in steps of at most 50 ms, stopping when its state changes
			for (int remaining = Math.min(elapsed, 150); remaining > 0 && state == gameBoard.boardState; remaining -= 50) {
				gameBoard.update(Math.min(remaining, 50));
			}
			break;
		}

		case 29:
		{
			// Pending values 1, 2 and 3 map to codes 18, 20 and 19; anything else keeps the
			// screen.
			final int pending = StatusBar.consumePendingKey();
			if (pending == 1) {
				return 18;
			} else if (pending == 2) {
				return 20;
			} else if (pending == 3) {
				return 19;
			}
			break;
		}

		default:
			break;
		}

		return -1;
	}

	public final void paintScreen(final int screen, final Graphics graphics) {
		final int w = Platform.getWidth();
		final int h = Platform.getHeight();
		switch (screen) {
		case 0x20: // 32
			break;

		case 0x1e: // 30
			break;

		case 0x1c: // 28
			break;

		case 0x1f: // 31
			break;

		case 0x1d: // 29
			StatusBar.draw(graphics);
			break;

		case 0x13: // 19
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, w, h);
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the white screen.
			graphics.drawImage(this.backgroundImage, w >> 1, h >> 1, 3);
			break;

		case 0x16: // 22
		case 0x17: // 23
		case 0x18: // 24
		case 0x1a: // 26
		case 0x1b: // 27
			// The overlay is painted only while the ad controller is enabled and not busy;
			// otherwise the screen stays blank white.
			clearScreen(graphics);
			if (this.adManager.enabled && !this.adManager.busy) {
				if (this.adManager.overlay != null) {
					this.adManager.overlay.paint(graphics, 0, 0);
				}
			}
			break;

		case 0x19: // 25
			this.gameBoard.paint(graphics);
			break;

		case 0x14: // 20
			graphics.setColor(0);
			graphics.fillRect(0, 0, w, h);
			this.animator.draw(graphics, w >> 1, h >> 1);
			break;

		case 0x15: // 21
			clearScreen(graphics);
			if (MenuScreen.shownPage < 0) {
				if (MenuScreen.shownPage == -1) {
					MenuScreen.openFailedPage.paint(graphics, 0, 0);
				}

				if (MenuScreen.shownPage == -2) {
					MenuScreen.noLinkPage.paint(graphics, 0, 0);
				}
			} else if (MenuScreen.menuItem != null) {
				int offset = 0;
				// With more than one page, the page is shifted right by the arrow width plus 5
				// pixels to leave room for the left arrow.
				if (MenuScreen.itemCount > 1) {
					offset = MenuScreen.rightIcon.getWidth() + 5;
				}

				MenuScreen.menuItem.paint(graphics, offset, 0);
				if (MenuScreen.shownPage > -1 && MenuScreen.itemCount > 1) {
					// Arrows move outward by 0 to 4 pixels in 120 ms steps; example: clock 1450
					// gives 12 % 5 = 2, so the left arrow sits at x 3 and the right one 3 pixels
					// from the right edge.
					final int bounce = MenuScreen.clock / 120 % 5;
					graphics.drawImage(MenuScreen.leftIcon, 5 - bounce, Platform.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);
					graphics.drawImage(MenuScreen.rightIcon, Platform.getWidth() - 5 + bounce, Platform.getHeight() / 2,
							Graphics.VCENTER | Graphics.RIGHT);
				}
			}
			break;
		}
	}

	/**
	 * Runs the side effects of switching from lastKind to kind, then records the previous kind,
	 * the current menu and the new mode.
	 */
	public final void changeState(final int lastKind, final int kind, final MenuItem item) {
		switch (kind) 
		{
		case 0:
			if (lastKind == 2) {
				// Leaving kind 2 for kind 0 persists the language and volume.
				this.saveSettings();
			}

			this.countsAdTime = false;
			break;

		case 0x14: // 20
			splashTime = 5000;
			break;

		case 0x0f: // 15
			this.currentLevel = 0;
			// The mask 0xfffffff8 clears the three lowest flag bits and keeps the rest before the
			// progress is saved.
			this.progressFlags = this.progressFlags & 0xfffffff8;
			this.saveProgress();
			break;

		case 0x07: // 7
		case 0x08:
			this.countsAdTime = false;
			break;

		case 0x1f: // 31
			GameMidlet.instance.resetTiming();
			this.countsAdTime = true;
			break;

		case 0x19: // 25
			this.countsAdTime = true;
			// Requests the command re-registration that update performs on the first game frame.
			this.gameBoard.pendingActions |= 0x02;
			break;

		case 0x1d: // 29
			this.countsAdTime = false;
			StatusBar.init(overlayFont, this.playMode);
			break;
		}

		this.previousMode = lastKind;
		// Music is left untouched when returning from the more-games screen after a URL was
		// opened.
		if (!this.linkOpened || lastKind != 0x15) {
			this.updateMusic(kind);
		}

		this.menu = item;
		this.mode = kind;
	}

	public final void dispatchEvent(final int kind, final int keyCode, final int type) {
		final int key = Platform.toKeypadKey(keyCode);
		// A confirm is key 53 on a type 0 event, or a type 3 event whose key mode is 0; only the
		// splash screens use it.
		final boolean confirm = (type == 0 && key == 53) || (type == 3 && Platform.getKeyMode(keyCode) == 0);

		switch (kind)
		{
		case 5:
			if (type == 0 && (key == 50 || key == 56)) {
				// Column 1 of the focused language row is what gets loaded; column 0 is the name
				// shown in the list built by addItem.
				Platform.loadLanguage(Platform.getLanguages()[menu.focusIndex][1]);
				return;
			}

			break;

		case 0x15: // 21
		{
			if (MenuScreen.menuItem != null) {
				if (MenuScreen.menuItems != null) {
					int keyAction = 0;
					if (type == 0) {
						keyAction = Platform.toKeypadKey(keyCode);
					}

					if (MenuScreen.shownPage >= 0) {
						// Keys 0x34 and 0x36 step the wanted page back and forward with
						// wrap-around; example with 3 pages: page 0 and 0x34 gives -1, which wraps
						// to 2.
						if (keyAction == 0x34) {
							if (--MenuScreen.wantedPage < 0) {
								MenuScreen.wantedPage = MenuScreen.menuItems.length - 1;
							}
						} else {
							if (keyAction == 0x36) {
								if (++MenuScreen.wantedPage > MenuScreen.menuItems.length - 1) {
									MenuScreen.wantedPage = 0;
								}
							}
						}
					}
				}

				MenuScreen.menuItem.handleKey(keyCode, type);
			}
			return;
		}
		case 0x16: //22
		case 0x17: //23
		case 0x18: //24
		case 0x1a: //26
		case 0x1b: //27
		{
			if (this.adManager.enabled && !this.adManager.busy) {
				if (this.adManager.overlay != null) {
					this.adManager.overlay.handleKey(keyCode, type);
				}
			}
			return;
		}

		case 0x19: // 25
			// Type 3 events with codes 9, 0x17 and 13 become pendingActions bits for update; every
			// other event goes to the board directly.
			if (type == 3 && keyCode == 9) {
				this.gameBoard.pendingActions |= 0x04;
			} else if (type == 3 && keyCode == 0x17) {
				this.gameBoard.pendingActions |= 0x08;
			} else if (type == 3 && keyCode == 13) {
				this.gameBoard.pendingActions |= 0x10;
			} else {
				this.gameBoard.onKey(keyCode, type);
			}
			return;

		case 0x1d: // 29
			StatusBar.onKey(keyCode, type);
			return;

		case 0x1f: // 31
			return;

		case 0x14: // 20
		case 0x13: // 19
			if (confirm) {
				this.splashTime = 0;
			}
			break;
		}

		return;
	}

	public final boolean isConditionMet(final int condition) {
		switch (condition)
		{
		case 33:
		{
			if (languageIndex == -1) {
				return true;
			}
			return false;
		}
		case 0x29: // 41
			// tierOf returns 4 from level 9 on, so this holds only at level 9 or higher.
			if (tierOf(gameBoard.level) >= 0) {
				return true;
			}
			return false;

		case 0x2d: // 45
			return true;

		case 0x2a: // 42
		case 0x2b: // 43
		case 0x2c: // 44
			return false;

		case 0x26: // 38
		case 0x27: // 39
			return false;

		case 0x22: // 34
			return this.hasAd;

		case 0x2e: // 46
		case 0x28: // 40
			return false;

		case 0x24: // 36
			return this.adManager.isEnabled(3);

		case 0x25: // 37
			return this.adManager.isEnabled(5);

		case 0x23: // 35
			return true;
		}

		return false;
	}

	/**
	 * Yields only 4 or -1, so in checkCondition only item 0 of template 15 can be shown, and only
	 * from level 9.
	 */
	private static int tierOf(final int level) {
		return (level >= 9) ? 4 : -1;
	}

	public final void paintMenu(final Graphics graphics, final MenuItem item) {
		final int w = Platform.getWidth();
		final int h = Platform.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, w, h);
		item.paint(graphics, item.posX, item.posY);
	}

	private static void clearScreen(final Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
	}

	/**
	 * Actions 1, 6 and 15 break out of the switch to reach saveProgress at the end; every other
	 * action returns earlier.
	 */
	public final void applyAction(final int action) {
		switch (action)
		{
		case 12:
		case 13:
		case 28:
		case 29:
		case 31:
			resetProgress();
			return;

		case 3:
		case 21:
			this.setLevel(currentLevel);
			playMode = 0;
			gameBoard.init();
			return;

		case 1:
			progressFlags |= 0x20000;
			break;

		case 2:
			return;

		case 30:
		{
			languageIndex = this.menu.focusIndex;
			// Action 30 applies and saves the focused language only when it differs from the
			// current platform language, while action 35 applies it unconditionally.
			if (languageIndex != Platform.getLanguage()) {
				rat.selectLanguage(languageIndex);
				saveSettings();
				return;
			}
			return;
		}
		case 4:
			GameMidlet.instance.exitRequested = true;
			return;

		case 9:
			gameBoard.reset();
			return;
			
		case 24:
		case 16:
		case 7:
		{
			gameBoard.init();
			return;
		}

		case 6:
		case 15:
			// Example: finishing level 3 in play mode 0 sets currentLevel 4 and maxLevel to at
			// least 3; at level 9 currentLevel is kept and maxLevel is held at 8.
			if (playMode == 0) {
				if (gameBoard.level < 9) {
					currentLevel = gameBoard.level + 1;
				}
				maxLevel = Math.min(8, Math.max(maxLevel, currentLevel - 1));
			}
			break;
		
		case 35:
		{
			languageIndex = this.menu.focusIndex;
			rat.selectLanguage(languageIndex);
			saveSettings();
			return;
		}
		
		case 33:
			setSoundOn(true);
			return;

		case 34:
			setSoundOn(false);
			return;

		case 23:
		{
			this.setLevel(this.menu.focusIndex);
			playMode = 1;
			gameBoard.init();
			return;
		}

		case 10:
		case 26:
		case 11:
		case 27:
		{
			// Action 27 reads choice slot 1 and actions 10, 11 and 26 read slot 3, the slots
			// adjustItem fills from the volume; the sound is then played once and the settings are
			// saved.
			int slot = ((action == 27) ? 1 : 3);
			Platform.setVolume(this.menu.choiceIndex[slot]);
			Platform.playSound(0x40000, 1);
			saveSettings();
			return;
		}

		default:
			return;
		}

		saveProgress();
	}

	private void setLevel(int level) {
		gameBoard.level = level;
	}

	/**
	 * For template 12, item index 2 becomes "3 " followed by its string, or by string 24 when past
	 * maxLevel; template 18 behaves the same except that nothing is locked once maxLevel is 8.
	 */
	public final String labelFor(final int templateId, int stringId, final int itemIndex) {
		if (templateId == 1) {
			if (itemIndex == 0 && this.linkMode) {
				stringId = 35;
			}
		} else if (templateId == 0) {
			// Item 3 of template 0 reads string 6 before any level is reached and string 7
			// afterwards; item 0 takes the ad label and item 10 gets no label.
			if (itemIndex == 3) {
				if (this.currentLevel == 0) {
					return Platform.getString(6);
				}

				return Platform.getString(7);
			}
			if (itemIndex == 0) {
				return adManager.getLabel();
			}
			if (itemIndex == 10) {
				return null;
			}
		} else if (templateId == 12 && stringId != -1) {
			String prefix = new StringBuffer().append(Integer.toString(itemIndex + 1)).append(" ").toString();
			if (itemIndex < 0)
				prefix = "";
			if (itemIndex > this.maxLevel)
				return new StringBuffer().append(prefix).append(Platform.getString(24)).toString();
			else
				return new StringBuffer().append(prefix).append(Platform.getString(stringId)).toString();
		} else if (templateId == 18 && stringId != -1) {
			int cap = 0;
			String prefix = new StringBuffer().append(Integer.toString(itemIndex + 1)).append(" ").toString();
			if (itemIndex < 0) prefix = "";
			if (this.maxLevel == 8) 
				cap = 8;
			if ((itemIndex > this.maxLevel) && (cap != 8)) 
				return new StringBuffer().append(prefix).append(Platform.getString(24)).toString();
			else
				return new StringBuffer().append(prefix).append(Platform.getString(stringId)).toString();
		}
		return Platform.getString(stringId);
	}

	public final void adjustItem(final int templateId, final MenuItem item, final int phase) {
		// The test reduces to phase != 2, so only phase 2 changes the item.
		if (phase == 0 || phase == 1 || phase != 2) {
			return;
		}

		final int v = Platform.getVolume();
		switch (templateId)
		{
		case 0:
			if (mode == 21) {
				item.focusItem(7);
			}
			break;

		case 2:
			item.choiceIndex[1] = v;
			return;

		case 7:
			item.choiceIndex[3] = v;
			break;
		}
	}

	public final boolean isActionAllowed(final int kind) {
		if (kind == 5 || kind == 6) {
			// Kind 5 is refused once a language is set, and both kinds 5 and 6 are refused when
			// only one language exists.
			if (kind == 5 && this.languageIndex != -1) {
				return false;
			} else {
				if (Platform.getLanguages().length == 1) {
					return false;
				}
			}
		}

		return true;
	}

	public static boolean isValidSlot(final int slot, final int kind) {
		if (kind == 1) {
			if (slot != 0 && slot != 2) {
				return false;
			}
			return true;
		} else if (kind == 11) {
			if (slot == 2) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final int getStageCount(final int group) {
		switch (group)
		{
		case 0:
		case 1:
			return 5;

		case 4:
			return 20;

		case 5:
			return 0;

		case 6:
			return 5;

		case 11:
			return 1;

		case 9:
			return 1;

		case 2:
			// The board reports its own stage count; group 4 reports 20 although loadStage acts
			// only on its stages 0 and 1.
			return this.gameBoard.getStageCount();

		case 3:
			return 5;
		}

		return 0;
	}

	public final void loadStage(final int group, final int stage) {

		switch (group)
		{
		case 0:
		case 1:
			break;

		case 4:
			if (stage == 0) {
				backgroundImage = ImageFactory.createImage(393218, 0, 1024);
				return;
			}

			if (stage == 1) {
				// The animation is created once and reused until releaseAssets(4) disposes of it.
				if (this.animator == null) {
					this.animator = new Animation(ImageFactory.createImage(393226, false), false);

				}
				return;
			}
			break;

		case 6:
			StatusBar.loadLabels(stage);
			break;

		case 2:
			this.gameBoard.loadStage(stage);
			break;

		case 3:
			if (stage == 0) {
				// Stage 0 decides whether an ad exists, and stage 1 shows it only when one does.
				this.hasAd = this.adManager.isEnabled(2);
				return;
			}

			if (stage == 1) {
				if (this.hasAd) {
					this.adManager.show();
				}
				break;
			}

			if (stage == 2) {
				break;
			}

			if (stage == 3) {
				return;
			}

			break;
		}

		return;
	}

	public final void releaseAssets(final int group) {
		switch (group)
		{
		case 0:
			return;

		case 4:
			this.backgroundImage = null;
			// Requires loadStage(4, 1) to have created the animation, because dispose is called
			// without a null check.
			this.animator.dispose();
			this.animator = null;
			break;

		case 6:
			StatusBar.releaseLabels();
			break;
		}

		return;
	}

	public static int getMaxTime(final int screen) {
		switch (screen)
		{
		default:
			return 0;
		case 0x18: // 24
		case 0x15: // 21
			return 100;
		}
	}
 
	public static int getWaitPercent(final int kind) {
		// Example: kinds 0 and 40 give 5, every other kind gives 75.
		return (kind != 40 && kind != 0) ? 75 : 5;
	}

	public final void setPaused(final boolean paused) {
		if (paused) {
			// Forgetting the track makes the next updateMusic start music again after the pause.
			Platform.closeSound();
			this.currentMusic = -1;
			return;
		}
		GameMidlet.instance.resetTiming();
	}

	public final void loadResources(final int screen, final int action) {
		switch (screen)
		{
		case 0x18: // 24
			if (action == 1) {
				this.adManager.isEnabled(4);
				this.adManager.show();
			}
			return;

		case 0x15: // 21
			if (action == 1) {
				final byte[] data = Platform.loadData(393216);
				final ByteArrayInputStream input = new ByteArrayInputStream(data);
				final DataInputStream reader = new DataInputStream(input);

				try {
					// The data starts with a column count, then four ints per column that are
					// stored row by row; example: count 2 reads 8 ints, filling [0..3][0] and then
					// [0..3][1].
					final byte count = reader.readByte();
					MenuScreen.gamesTable = new int[4][count];
					for (int column = 0; column < count; ++column) {
						for (int row = 0; row < 4; ++row) {
							MenuScreen.gamesTable[row][column] = reader.readInt();
						}
					}
					reader.close();
					input.close();
				} catch (final IOException e) {
				}

				Platform.setSoftKeys(0x22, 0x49, null, 0);
				String[] links;

				String linkList;
				if ((linkList = Platform.getSetting((byte) 5)) != null) {
					// the links are separated by "!.!"
					int linkCount = 0;
					int indexOf;
					// Counting: "a!.!b" gives 2 links, a trailing "a!.!" gives 1 because the next
					// start equals the length, and "a!.!!.!b" gives 3.
					for (int start = 0; start < linkList.length(); start = indexOf + "!.!".length()) {
						++linkCount;
						if ((indexOf = linkList.indexOf("!.!", start)) == -1) {
							break;
						}
					}
					final String[] parsed = new String[linkCount];
					int position = 0;
					String language = Platform.getString(0x4a);
					for (int link = 0; link < linkCount; ++link) {
						int end;
						if ((end = linkList.indexOf("!.!", position)) == -1) {
							end = linkList.length();
						}

						// An empty piece between two separators becomes "nolink", and "none"
						// becomes a null entry.
						if (position < end) {
							String url = linkList.substring(position, end);
							if ("none".equals(url)) {
								parsed[link] = null;
							} else {
								if (!"nolink".equals(url)) {
									// Missing aid, clk, car and lng parameters are appended; the
									// lng check looks for "lng" anywhere in the URL, without the
									// "=".
									if (url.indexOf("aid=") == -1) {
										url = new StringBuffer().append(url).append("&aid=APP_ID").toString();
									}

									if (url.indexOf("clk=") == -1) {
										url = new StringBuffer().append(url).append("&clk=0").toString();
									}

									if (url.indexOf("car=") == -1) {
										url = new StringBuffer().append(url).append("&car=").append(Platform.getSetting((byte) 2)).toString();
									}

									if (url.indexOf("lng") == -1) {
										url = new StringBuffer().append(url).append("&lng=").append(language).toString();
									}

									parsed[link] = url;
								} else {
									parsed[link] = "nolink";
								}
							}
						} else {
							parsed[link] = "nolink";
						}

						position = end + "!.!".length();
					}
					links = parsed;
				} else {
					// Without a link setting, a single "none" entry is used.
					links = new String[]{"none"};
				}
				MenuScreen.layoutItems(MenuScreen.gamesTable[1], MenuScreen.gamesTable[3], MenuScreen.gamesTable[0],
						MenuScreen.gamesTable[2], links, 0x22, 5);
				return;
			}
			break;
		}
	}

	private static void setSoundOn(boolean on) {
		int v = Platform.getVolume();
		if (on) {
			// Turning sound on restores level 3 only when muted, keeping any nonzero volume.
			if (v == 0) {
				v = 3;
			}
		} else {
			v = 0;
		}
		Platform.setVolume(v);
	}

	private void updateMusic(final int kind) {
		// With a URL opened, switches into or out of kind 21 keep the music as it is.
		if (!this.linkOpened || (kind != 21 && this.previousMode != 21)) {
			int music = -1;
			switch (kind) {
			case 0:
			case 1:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 20:
			case 28:
			case 29:
			case 30:
			case 32:
			case 65536:
			case 65537:
			case 65538:
			case 65539:
			case 65540:
			case 65541:
			case 65542:
			case 65543:
			case 65544:
			case 65545:
			case 65546:
				// Menu and splash kinds share track 131072; the game kind 25 uses 196608 unless a
				// resume is pending, and every other kind stops the sound.
				music = 131072;
				break;

			case 25: // 0x19
				if (!this.resumePending) {
					music = 196608;
				}
				break;
			}

			if (music == -1) {
				Platform.closeSound();
			} else if (music != this.currentMusic) {
				Platform.playSound(music, -1);
			}

			this.currentMusic = music;
			return;
		}
	}

	private void saveSettings() {
		byte[] setting;
		(setting = new byte[4])[0] = (byte) this.languageIndex;
		setting[1] = (byte) Platform.getVolume();
		Platform.writeRecord("settings", setting, 1);
	}

	private void resetProgress() {
		// All flags except 0x20000 are dropped, along with the level position, and the result is
		// written back at once.
		this.progressFlags &= 0x20000;
		this.currentLevel = 0;
		this.maxLevel = -1;
		this.saveProgress();
	}

	private void saveProgress() {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(buffer);
		try {
			// The record is 12 bytes: flags, maxLevel and currentLevel as big-endian ints, in the
			// order loadProgress reads them.
			output.writeInt(progressFlags);
			output.writeInt(maxLevel);
			output.writeInt(currentLevel);
			output.close();
			Platform.writeRecord("gamedata", buffer.toByteArray(), 0);
		} catch (final IOException e) {

		}

		return;
	}

	private boolean loadProgress() {
		boolean loaded = false;
		final byte[] record;
		if ((record = Platform.readRecord("gamedata")) != null) {
			try {
				final ByteArrayInputStream input = new ByteArrayInputStream(record);
				final DataInputStream reader = new DataInputStream(input);
				// A record shorter than 12 bytes throws EOFException, an IOException, after
				// earlier fields were already assigned, and false is returned.
				progressFlags = reader.readInt();
				maxLevel = reader.readInt();
				currentLevel = reader.readInt();
				loaded = true;
			} catch (final IOException e) {

			}
		}

		return loaded;
	}

	public final void skipNextFrame() {
		this.skipFrame = true;
	}

	/**
	 * Decides whether the add methods place an item; any template and index not listed here is
	 * shown.
	 */
	private boolean checkCondition(final int templateId, final int itemIndex) {
		if (templateId != 0)
		{
			if (templateId == 2)
			{
				if (itemIndex == 0) 
					return false;
				if (itemIndex == 1)
					return true;
				if (itemIndex == 3) 
					return false;
				if (itemIndex == 2)
					return false;
				if (itemIndex == 4) {
					if (Platform.getLanguages().length > 1) 
						return true;
					else 
						return false;
				}
			}
			else if (templateId == 7)
			{
				if (itemIndex == 2)
					return false;
				if (itemIndex == 3)
					return true;
				if (itemIndex == 5) 
					return false;
				if (itemIndex == 4) 
					return false;
			}
			else if (templateId == 11) 
			{
				if (itemIndex == 2) 
					return false;
			}
			else if (templateId == 15)
			{
				if (itemIndex == 0)
				{
					if (tierOf(this.gameBoard.level) == 4)
						return true;
					return false;
				}
				else 
				if (itemIndex == 1)
				{
					if (tierOf(this.gameBoard.level) == 5)
						return true;
					return false;
				}
				else
				if (itemIndex == 2)
				{
					if (tierOf(this.gameBoard.level) == 6)
						return true;
					return false;
				}
			}
		}
		else
		{
			// With more games available, exactly one of items 1 and 7 is shown, chosen by flag
			// 0x20000; item 5 appears only once a level is unlocked.
			if (itemIndex == 1) 
			{
				if ((!this.hasMoreGames) || ((this.progressFlags & 0x20000) != 0)) 
					return false;
				else 
					return true;
			}
			else
			if (itemIndex == 7)
			{
				if ((this.hasMoreGames) && ((this.progressFlags & 0x20000) != 0)) 
					return true;
				else
					return false;
			}
			else 
			if (itemIndex == 4) 
				return false;
			else 
			if (itemIndex == 5)
			{
				if (this.maxLevel >= 0) 
					return true;
				else
					return false;
			}
			else 
			if (itemIndex == 0)
			{
				if (this.adManager.getLabel() != null) 
					return true;
				else
					return false;
			}
			else 
			if (itemIndex == 10) 
				return false;
			else
			if (itemIndex == 2) 
				return false;
		}
		return true;
	}

	public final void addItem(final int templateId, final MenuItem item, final int layout, final int maxItemCount,
			final int properties) {
		if (templateId == 5 || templateId == 6) {
			final String[][] languages = Platform.getLanguages();
			item.initMenu(layout, languages.length, properties);
			// Template 5 items carry id 0x23 (action 35) and template 6 items carry 0x1e (action
			// 30), both of which read menu.focusIndex.
			int id = (templateId == 5) ? 0x23 : 0x1e;
			for (int row = 0; row < languages.length; ++row) {
				item.setItem(row, MenuItem.TYPE_NORMAL, languages[row][0], null, id);
			}
		} else {
			item.initMenu(layout, maxItemCount, properties);
		}
	}

	public final void setLabel(final MenuItem item, final String text, final Animation anim, final int headerAlign) {
		String label = null;
		// An animation replaces the text, so the header gets no label but is still marked as
		// present.
		if (anim == null) {
			label = text;
		}
		if (item.mode != 8) {
			item.setHeader(label, null, headerAlign);
			item.hasHeader = (item.hasHeader || anim != null);
			item.headerAnim = anim;
		}
	}

	public static void setImageLabel(final MenuItem menuItem, final String text, final Image image, final int headerAlign) {
		menuItem.setHeader((image == null) ? text : null, image, headerAlign);
	}

	public final void setSoftKey(final MenuItem item, final int commandId, final int slot) {
		item.keyCodes[slot] = commandId;
	}

	public final void addItemWithImages(final int templateId, final MenuItem item, final int index, final int type,
			final String text, final Animation anim, final Image[] images, final int id) {
		if (checkCondition(templateId, index)) {
			if (anim != null) {
				item.setItem(index, type, text, null, id);
				item.itemAnims[index] = anim;
			} else {
				item.setItem(index, type, text, images, id);
			}
		}

		// The blink timing and the level locks below are applied even when checkCondition left the
		// item out.
		if (templateId == 0 && index == 1) {
			if (item.blinkPhases == null) {
				item.blinkPhases = new int[item.itemCount][];
			}
			item.blinkPhases[index] = new int[] { 500, 500 };
			return;
		}
		if (templateId == 12) {
			if (index > this.maxLevel) {
				item.itemDisabled[index] = 1;
				return;
			}
		} else if (templateId == 18) {
			int cap = 0;
			if (this.maxLevel == 8) {
				cap = 8;
			}

			if (index > this.maxLevel && cap != 8) {
				item.itemDisabled[index] = 1;
			}
		}
	}

	public final void addItemWithSub(final int templateId, final MenuItem item, final int index, final String text,
			final Animation anim, final Image[] images, final String[] choiceLabels, final Animation choiceAnim,
			final Image[] choiceImages, final int id) {
		if (checkCondition(templateId, index)) {
			if (anim != null || choiceAnim != null) {
				item.setChoiceItem(index, text, null, choiceLabels, null, id);
				// The choice column is widened to the choice animation's width when that is
				// larger.
				item.choiceCount[index] = Math.max(item.choiceCount[index], (choiceAnim != null) ? choiceAnim.getWidth() : 0);
				item.itemAnims[index] = anim;
				item.choiceAnims[index] = choiceAnim;
				return;
			}
			item.setChoiceItem(index, text, images, choiceLabels, choiceImages, id);
		}
	}

	public final void addSliderItem(final int templateId, final MenuItem item, final int index, final String text,
			final Animation anim, final Image[] images, final int defaultLevel, final int levelNum, final int id) {
		if (checkCondition(templateId, index)) {
			if (anim != null) {
				item.setSliderItem(index, text, null, defaultLevel, levelNum, id);
				item.itemAnims[index] = anim;
				return;
			}
			item.setSliderItem(index, text, images, defaultLevel, levelNum, id);
		}
	}

	public static void setScrollTo(final MenuItem menuItem, final int position) {
		menuItem.focusItem(position);
	}

	public final void layoutMenu(final int templateId, final MenuItem item) {
		final int screenWidth = Platform.getWidth();
		final int screenHeight = Platform.getHeight();
		int width = screenWidth;
		int height = screenHeight;
		int x = 0;
		int y = 0;

		// modes 4 and 5 are shrunk to their content and centred above the softkeys
		if (item.mode == 4 || item.mode == 5) {
			final int available = screenHeight - Platform.getSoftkeyHeight();
			// The first pass lays out with unbounded height only to measure the items.
			item.layout(screenWidth, 0x7fffffff, true);
			int contentWidth = 0;
			if (!item.wrapAround) {
				contentWidth = Math.max(0, item.sidePad + item.vertPad);
			}

			int widest = 0;
			for (int row = 0; row < item.itemCount; ++row) {
				// itemBounds holds four values per row and offset 2 is the width, so this finds
				// the widest row.
				widest = Math.max(widest, item.itemBounds[(row << 2) + 2]);
			}

			contentWidth = Math.max(contentWidth, item.width - (item.contentW - widest));
			width = ((item.hasBorder) ? (contentWidth + 8) : contentWidth);
			item.layout(width, available, true);
			int visible = Math.min(item.contentHeight, item.contentH);
			if (item.layoutMode == MenuItem.LAYOUT_GRID) {
				final int step = item.itemFontHeight + 5;
				// Height is cut to whole rows; example: a grid font of height 12 gives step 17, so
				// 100 visible pixels become 85.
				visible = visible / step * step;
			} else if (item.layoutMode == MenuItem.LAYOUT_LIST) {
				final int step = item.rowH;
				visible = visible / step * step;
			}

			height = item.height - (item.contentHeight - visible);
			if (item.hasBorder) {
				height += 8;
			}
			// Shift binds looser than minus, so this is (screenWidth - width) / 2; other menu
			// modes keep full screen size at 0, 0.
			x = screenWidth - width >> 1;
			y = available - height >> 1;
		}
		item.posX = 0;
		item.posY = 0;
		item.posX = x;
		item.posY = y;
		item.layout(width, height, false);
	}

	public static boolean allowsRepeat(final int screen) {
		switch (screen)
		{
		// Kinds 4, 5, 19 and 20 refuse key repeat; every other kind allows it.
		case 4: // 0x04
		case 5:
		case 19: // 0x13
		case 20: // 0x14
			return false;
		}

		return true;
	}

	public final void paintOverlay(final Graphics graphics, final int percent) {
		final int w = Platform.getWidth();
		final int h = Platform.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, w, h);
		DCRat.paintOverlay(graphics, percent);
	}
}
