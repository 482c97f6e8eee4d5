/*
 * Implements a scrollable menu drawn with a J2ME `Graphics` object. Callers run `initMenu`, fill
 * slots with `setItem`, `setChoiceItem` or `setSliderItem`, then call `layout`, which measures
 * every slot into `itemBounds`, sizes the page and picks the focus. After that, `handleKey`,
 * `update` and `paint` drive the menu each frame. `handleKey` never returns a result itself: it
 * stores an {action, value} pair in `tmpRet` and sets `actionPending`, and the next `update` hands
 * that pair back once. Layout results (`itemBounds`, `contentY`, `contentH`, `rowH`, `pageItems`)
 * are shared by `focusItem`, `paint` and the scrolling code, so `layout` must run before any of
 * them. List menus move the focus row by row, while grid menus wrap text and scroll smoothly by
 * pixels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A scrollable menu whose items are laid out either as a list of rows or as a grid of wrapped text.
public final class MenuItem
{
	// Indices into keyCodes.
	static final int MENUITEM_KEY_SELECT	= 0;
	static final int MENUITEM_KEY_EXIT	= 1;
	
	// Define key state constants.
	static final int MENUITEM_KEYSTATE_SCROLL_START	= 0;
	/**
	 * `scrollState` goes to START when a key is pressed and to SCROLLING once `update` has taken a
	 * step. It goes to END when the key is released before that first step; `update` still takes
	 * one step and then stops.
	 */
	static final int MENUITEM_KEYSTATE_SCROLLING		= 1;
	static final int MENUITEM_KEYSTATE_SCROLL_END	= 2;
	
	// Define item type constants.
	static final int TYPE_NONE			= -1;
	/**
	 * Only NORMAL, SLIDER and CHOICE slots can take focus. TYPE_NONE marks an empty slot, and
	 * `removeItem` puts it back.
	 */
	static final int TYPE_NORMAL		= 0;
	static final int TYPE_SLIDER		= 4;
	static final int TYPE_CHOICE		= 5;
	
	// Define layout constants.
	static final int LAYOUT_LIST	= 0;
	static final int LAYOUT_GRID	= 1;
	
	// Define alignment flags.
	static final int ALIGN_HCENTER	= 0x1;
	/**
	 * ALIGN_HCENTER centres each item box and each free-standing grid line. ALIGN_VCENTER moves
	 * the items down in `paint` when all content is shorter than the page.
	 */
	static final int ALIGN_VCENTER	= 0x2;
	
	// Define scroll directions.
	static final int SCROLL_NONE	= 0;
	static final int SCROLL_DOWN	= 1;
	static final int SCROLL_UP		= 2;
	
	// Item index used when painting the header.
	static final int HEADER_ITEM_NUM	= -2;
	
	// Define scroll arrow animations.
	static Animation scrollUpArrow, scrollDownArrow;
	
	// Define gap size between items and menu edge.
	static int gapBefore, gapAfter;
	
	// Fonts shared by all menus.
	static OutlinedFont normalFont;
	/**
	 * `setFonts` skips null arguments, so a null static here leaves the matching font field and
	 * cached height as they were.
	 */
	static OutlinedFont smallFont;
	static OutlinedFont boldFont;
	static OutlinedFont titleFont;
	
	// Font used by wrapText() to measure the text.
	static OutlinedFont measureFont;

	/**
	 * Allocates every per-slot array at `maxItemCount`, which fixes `itemCount`; all later indices
	 * must lie in 0..maxItemCount-1. Choice and slider arrays are created later by their setters.
	 * Mode 2 is applied as the default, and `setMode` afterwards changes only the options its case
	 * assigns.
	 */
	public final void initMenu(int layout, int maxItemCount, int properties)
	{
		layoutMode = layout;
		// -1 means nothing is focused; `layout` later moves focus to a focusable slot.
		focusIndex = -1;

		scrollOffset = 0;
		scrollDirection = SCROLL_NONE;
		alignFlags = properties;
		scrollAccum = 0;
		// `headerAlign` starts from the same flags as `alignFlags`; `setHeader` can replace it.
		headerAlign = properties;

		itemType = new int[maxItemCount];
		// Set default item types.
		for(int i = 0; i < maxItemCount; i++)
		{
			itemType[i] = TYPE_NONE;
		}
		// Create arrays to store item display details.
		itemLabels = new String[maxItemCount];
		itemLines = new String[maxItemCount][];
		itemIds = new int[maxItemCount];
		itemDisabled = new int[maxItemCount];
		itemImages = new Image[maxItemCount][];
		itemAnims = new Animation[maxItemCount];
		this.itemCount = maxItemCount;
		// Direction 1 makes `scrollText` increase the text position; 0 makes it decrease.
		headerScrollDir = 1;
		hasHeader = false;
		itemScrollDir = 1;
		// -1 marks an exit key as unset, and `resetKeys` then skips it.
		keyCodes[MENUITEM_KEY_SELECT] = -1;
		keyCodes[MENUITEM_KEY_EXIT] = -1;
		// Default fonts are stored first so that `setMode` can override only some of them. Mode 1
		// swaps the item and choice fonts for `boldFont` and keeps the header font.
		setFonts(normalFont, smallFont, titleFont);
		setMode(2);

		// Store screen dimensions.
		screenW = Platform.getWidth();
		screenH = Platform.getHeight();
		softkeyH = Platform.getSoftkeyHeight();
	}

	// Set the display properties of the menu.
	public final void setMode(int mode)
	{
		// Translate the alias modes.
		if(mode == 8)
		{
			// Alias modes are translated before the switch, so `this.mode` stores 10 for 8 and 1
			// for 9.
			mode = 10;
		}
		if(mode == 9)
		{
			mode = 1;
		}
		// Set mode-specific options.
		switch(mode)
		{
			// A bordered menu whose header sits inside the menu area, and whose item and choice
			// text use `boldFont`.
			case 1:
				hasBorder = true;
				backColor = 0x000000;
				foreColor = 0x000000;
				headerAtTop = false;
				headerBelow = false;
				focusColor = 0x90c0d6;
				framed = false;
				wrapAround = true;
				setFonts(null, boldFont, boldFont);
				break;

			// Mode 2 leaves `backColor`, `foreColor` and `headerBelow` untouched, so they keep the
			// values from an earlier mode or the field defaults.
			case 2:
				hasBorder = false;
				headerAtTop = true;
				focusColor = 0xffff00;
				framed = false;
				wrapAround = true;
				break;

			case 3:
				hasBorder = false;
				backColor = 0xffffff;
				foreColor = 0xffffff;
				headerAtTop = true;
				headerBelow = false;
				focusColor = 0xffff00;
				framed = false;
				wrapAround = true;
				break;

			// With `wrapAround` false, `layout` reserves scroll arrow space only when the items
			// overflow.
			case 4:
				hasBorder = true;
				backColor = 0x000000;
				foreColor = 0x000000;
				headerAtTop = true;
				headerBelow = true;
				focusColor = 0xffff00;
				framed = true;
				wrapAround = false;
				break;

			case 5:
				hasBorder = true;
				backColor = 0x000000;
				foreColor = 0x000000;
				headerAtTop = false;
				headerBelow = true;
				focusColor = 0xffff00;
				framed = true;
				wrapAround = false;
				break;

			// Modes 8 and 9 are translated above, so these two cases are never reached.
			case 8:
				hasBorder = false;
				headerAtTop = false;
				headerBelow = false;
				focusColor = 0xffff00;
				framed = false;
				wrapAround = true;
				compact = true;
				break;
				
			case 9:
				hasBorder = false;
				headerAtTop = true;
				headerBelow = false;
				focusColor = 0xffff00;
				framed = false;
				wrapAround = true;
				break;
				
			case 10:
				hasBorder = false;
				headerAtTop = false;
				headerBelow = false;
				focusColor = 0xffff00;
				framed = false;
				wrapAround = true;
				break;

			// Unknown modes change nothing except the padding and the stored mode.
			default:
				break;
		} // end switch (mode)
		// Pad the edges of the menu, unless it's a framed menu.
		if(framed || mode == 9)
		{
			// `layout` reuses `sidePad` as the left and right padding (`leftPad`), and `vertPad`
			// as the gap above the items and below them.
			sidePad = 1;
			vertPad = 1;
		}
		else
		{
			sidePad = 9;
			vertPad = 11;
		}
		this.mode = mode;
	}

	// Set the header information.
	public final void setHeader(String headerText, Image headerIcon, int headerAlign)
	{
		// While the mode field holds 8, the header is left unchanged.
		if(mode == 8)
		{
			return;
		}
		// Store the new header items.
		hasHeader = headerText != null || headerIcon != null;
		this.headerText = headerText;
		this.headerIcon = headerIcon;
		// Nothing changes on screen until `layout` runs again, because `headerLines`, `headerX`
		// and `headerTextW` are computed there.
		this.headerAlign = headerAlign;
	}

	// Set attributes for the menu item of the specified index.
	public final void setItem(int index, int type, String label, Image[] img, int id)
	{
		// Remove any existing item information.
		if(itemType[index] != TYPE_NONE)
		{
			// An occupied slot is cleared first. That disposes its animations and moves the focus
			// away if the slot had it. `itemDisabled` and the choice state are not reset.
			removeItem(index);
		}
		// Set the properties of the item.
		itemType[index] = type;
		// This id is what `update` returns in `tmpRet[1]` when the item is selected or its value
		// changes.
		itemIds[index] = id;
		itemImages[index] = img;
		itemLabels[index] = label;
	}

	// Set attributes for the choice menu item of the specified index.
	public final void setChoiceItem(int index, String label, Image[] img, String[] choiceLabels, Image[] choiceImages, int id)
	{
		// `setItem` runs first, so an old slot's choice labels and images are cleared before the
		// new ones are stored.
		setItem(index, TYPE_CHOICE, label, img, id);
		// Create arrays to store choice display details.
		if(choiceIndex == null)
		{
			// The choice-state arrays are shared with sliders and sized to `itemCount`; whichever
			// setter runs first creates them.
			choiceIndex = new int[itemCount];
			choiceCount = new int[itemCount];
		}
		// Initialise the choice variables.
		choiceIndex[index] = 0;
		choiceCount[index] = choiceLabels != null ? choiceLabels.length : 0;
		// Store choice contents.
		if(this.choiceLabels == null)
		{
			this.choiceLabels = new String[itemCount][];
		}
		this.choiceLabels[index] = choiceLabels;
		// The number of choices is the larger of the label and image counts; for example, 3 labels
		// and 2 images give 3 choices.
		choiceCount[index] = Math.max(choiceCount[index], choiceImages != null ? choiceImages.length : 0);
		if(this.choiceImages == null)
		{
			this.choiceImages = new Image[itemCount][];
		}
		this.choiceImages[index] = choiceImages;
		// `choiceAnims` is created empty. Its entries are package-visible and filled outside this
		// class, then measured by `layout` and painted by `paintItem`.
		if(choiceAnims == null)
		{
			choiceAnims = new Animation[itemCount];
		}
	}

	// Set the slider details.
	public final void setSliderItem(int index, String label, Image[] img, int defaultLevel, int levelNum, int id)
	{
		setItem(index, TYPE_SLIDER, label, img, id);
		// Create arrays to store slider display details.
		if(choiceIndex == null)
		{
			choiceIndex = new int[itemCount];
			choiceCount = new int[itemCount];
		}
		// `defaultLevel` is stored as given; `handleKey` clamps it into 0..levelNum on the first
		// left or right press.
		choiceIndex[index] = defaultLevel;
		// Levels run from 0 to `levelNum`, where 0 is the off level that selects image 3.
		// `paintItem` draws `levelNum` stripes; for example, `levelNum` 4 gives `choiceCount` 5
		// and four stripes.
		choiceCount[index] = levelNum + 1;
	}

	// Remove the menu item of the specified index and its associated attributes.
	public final void removeItem(int index)
	{
		// Where the focused item is removed, ensure that another item is focused.
		if(itemType[index] != TYPE_NONE && focusIndex == index)
		{
			// Both searches run before the type is cleared below, so this slot still counts as
			// focusable and is found last. For example, with slots 0..4 all focusable and 4
			// removed, `nextFocusable` wraps to 0, which is below 4, so `prevFocusable` picks 3
			// instead.
			focusIndex = nextFocusable(index);
			if(focusIndex < index)
			{
				focusIndex = prevFocusable(index);
			}
		}
		// Remove any associated images and animations.
		if(itemImages != null)
		{
			itemImages[index] = null;
		}
		if(choiceImages != null)
		{
			choiceImages[index] = null;
		}
		if(itemAnims != null && itemAnims[index] != null)
		{
			itemAnims[index].dispose();
			itemAnims[index] = null;
		}
		if(choiceAnims != null && choiceAnims[index] != null)
		{
			choiceAnims[index].dispose();
			choiceAnims[index] = null;
		}
		// Remove any labels/lines added from setItem().
		itemLabels[index] = null;
		// `itemLines` is cleared so `layout` does not reuse stale text; it rebuilds lines only
		// from `itemLabels`.
		itemLines[index] = null;
		// Mark the slot as empty.
		itemType[index] = TYPE_NONE;
		// `itemIds`, `itemDisabled`, `choiceIndex` and `choiceCount` keep their old values for this
		// slot.
		if(choiceLabels != null)
		{
			choiceLabels[index] = null;
		}
	}

	// Set the type of font for different items of menu.
	private void setFonts(OutlinedFont headerFont, OutlinedFont itemFont, OutlinedFont choiceFont)
	{
		// Store the header font and determine its height.
		if(headerFont != null)
		{
			// Heights are cached because `layout` and the paint methods read them many times per
			// item.
			this.headerFont = headerFont;
			headerFontHeight = headerFont.getHeight();
		}
		// Store the item font and determine its height.
		if(itemFont != null)
		{
			this.itemFont = itemFont;
			itemFontHeight = itemFont.getHeight();
		}
		// Store the choice font and determine its height.
		if(choiceFont != null)
		{
			this.choiceFont = choiceFont;
			choiceFontHeight = choiceFont.getHeight();
		}
	}

	// This function determines the correct layout for the menu items, based on the dimensions, items, etc.
	final void layout(int dispWidth, int dispHeight, boolean rearrange)
	{
		// Account for a framed menu.
		if(framed)
		{
			// `layout` measures each slot into `itemBounds`, sizes the header, decides whether
			// scroll arrows need room, and then sets the paging and the focus. With `rearrange`
			// false it drops `headerText` and `itemLabels` after turning them into lines, so later
			// layouts reuse the stored lines. With `rearrange` true it keeps them and returns
			// before paging and focus. A framed menu gives up 4 pixels on each side, matching the
			// offset that `paint` adds.
			dispWidth -= 8;
			dispHeight -= 8;
		}
		// Store the menu's dimensions.
		width = dispWidth;
		height = dispHeight;
		leftPad = sidePad;
		// For example, width 240 with `sidePad` 9 gives `contentW` 222.
		contentW = width - (leftPad << 1);
		// Determine the menu header layout details.
		if(hasHeader)
		{
			headerIconW = 0;
			int iconH = 0;
			if(headerIcon != null)
			{
				// Throughout `layout`, 10 pixels of spacing are added to image widths and 2 to
				// image heights.
				headerIconW = headerIcon.getWidth() + 10;
				iconH = headerIcon.getHeight();
			}
			// A header animation overrides the icon's size.
			if(headerAnim != null)
			{
				headerIconW = headerAnim.getWidth() + 10;
				iconH = headerAnim.getHeight();
			}
			headerH = Math.max(headerFontHeight, iconH) + 2;
			int headerW = headerIconW;
			// A top header is measured against the whole screen width, any other header against
			// the menu width.
			int headerContainerW = headerAtTop ? screenW : width;
			if(this.headerText != null)
			{
				// Header text is always a single line and is never wrapped; text that is too wide
				// scrolls instead.
				headerLines = new String[]{this.headerText};
			}
			int textW = 0;
			boolean hasText = false;
			if(headerLines != null)
			{
				for(int i = 0; i < headerLines.length; i++)
				{
					textW = Math.max(textW, headerFont.stringWidth(headerLines[i]));
				}
				hasText = true;

				// Remove the string data once it has been turned into lines.
				if(!rearrange)
				{
					// After this the header text lives only in `headerLines`, so `setHeader` must
					// be called again to change it.
					this.headerText = null;
				}
			}
			if(hasText)
			{
				// The text width is capped to the room beside the icon, then 10 is added. For
				// example, a 240 pixel container, a 30 pixel icon and 300 pixel text give min(300,
				// 200) + 10 = 210.
				headerTextW = Math.min(textW, headerContainerW - headerW - 10) + 10;
				headerW += headerTextW;
			}
			else
			{
				headerTextW = 0;
			}
			headerX = 0;
			if((headerAlign & ALIGN_HCENTER) != 0)
			{
				// Centring uses the container width; otherwise `headerX` stays at the container's
				// left edge.
				headerX = (headerContainerW - headerW) >> 1;
			}
		}
		else
		{
			headerH = 0;
		}
		// Work out the top edge of the menu item display area.
		int headerGap = 0;
		int baseContentY;
		if(hasHeader)
		{
			if(headerAtTop)
			{
				if(posY < headerH)
				{
					// A top header that reaches below the menu's top pushes the items down by the
					// overlap; for example, header 20 and `posY` 8 give `headerGap` 12.
					headerGap = headerH - posY;
				}
				baseContentY = headerGap + vertPad;
			}
			else
			{
				// A header inside the menu puts the items directly below it, without `vertPad`.
				baseContentY = headerH;
			}
		}
		else
		{
			baseContentY = vertPad;
		}
		contentY = baseContentY;
		// Determine the menu's size, incorporating padding.
		int availableH = screenH - softkeyH;
		// `fullContentH` is the room with no scroll arrows, and `thisContentH` also leaves
		// `gapBefore` and `gapAfter` for them. Both stop at the screen area below the status bar.
		int fullContentH = Math.min(height - contentY - vertPad, availableH - contentY);
	 	int thisContentH = Math.min(height - vertPad - gapAfter, availableH) - contentY - gapBefore;

		// Preprocess each of the items to work out the maximum image dimensions of a list menu.
		int maxItemW = 0;
		int maxItemH = 0;
		boolean hasChoiceOrSlider = false;
		// In a list every row shares one image column, so `maxItemW` and `maxItemH` gather the
		// largest image or animation state across all items.
		if(layoutMode == LAYOUT_LIST)
		{
			for(int it = 0; it < itemCount; it++)
			{
				// Update the maximum dimensions of the item images.
				Image[] images;
				if((images = itemImages[it]) != null)
				{
					for(int i = 0; i < images.length; i++)
					{
						if(images[i] != null)
						{
							maxItemW = Math.max(maxItemW, images[i].getWidth() + 10);
							maxItemH = Math.max(maxItemH, images[i].getHeight() + 2);
						}
					}
				}
				// Ensure that all animations on this menu use the same dimensions.
				Animation anim;
				if((anim = itemAnims[it]) != null)
				{
					for(int i = 0; i < anim.getStateCount(); i++)
					{
						// Each animation state is selected in turn so that every state's size is
						// measured.
						anim.setState(i, -1, true);
						maxItemW = Math.max(maxItemW, anim.getWidth() + 10);
						maxItemH = Math.max(maxItemH, anim.getHeight() + 2);
					}
				}
				// Determine if choice layout data is needed for this menu.
				hasChoiceOrSlider = hasChoiceOrSlider || itemType[it] == TYPE_SLIDER || itemType[it] == TYPE_CHOICE;
				// Check each image of each choice.
				if(itemType[it] == TYPE_CHOICE)
				{
					if((images = choiceImages[it]) != null)
					{
						for(int i = 0; i < images.length; i++)
						{
							if(images[i] != null)
							{
								maxItemH = Math.max(maxItemH, images[i].getHeight() + 2);
							}
						}
					}
					if((anim = choiceAnims[it]) != null)
					{
						for(int i = 0; i < anim.getStateCount(); i++)
						{
							anim.setState(i, -1, true);
							maxItemH = Math.max(maxItemH, anim.getHeight() + 2);
						}
					}
				}
			} // end for
		}
		// Create array to store the layout arrangement.
		itemBounds = new int[itemCount << 2];
		itemImageW = new int[itemCount];
		itemTextW = new int[itemCount];
		// Create array to store the line count of items to prevent images from overlapping.
		if(layoutMode == LAYOUT_GRID)
		{
			// `imageLineCount` exists only in grid layout, and the paint methods read it only
			// there.
			imageLineCount = new int[itemCount];
		}
		// Create array to store layout data specific to choice items.
		if(hasChoiceOrSlider)
		{
			// These arrays exist only when some slot is a slider or a choice.
			choiceImageW = new int[itemCount];
			choiceTextW = new int[itemCount];
		}
		// Determine row height. Use max image height, or font height, whichever is larger.
		if(layoutMode == LAYOUT_LIST)
		{
			// For example, 32 pixel images give `maxItemH` 34; with a 16 pixel choice font, `rowH`
			// = max(34, 18) = 34.
			rowH = Math.max(maxItemH, choiceFontHeight + 2);
			if(compact)
			{
				// `compact` ignores the images and the 2 pixel spacing.
				rowH = choiceFontHeight;
			}
		}
		// Calculate each item's size.
		for(int it = 0; it < itemCount; it++)
		{
			int imageW = 0;
			int curH = 0;
			// Determine item image dimensions.
			if(layoutMode == LAYOUT_LIST)
			{
				imageW = maxItemW;
				curH = maxItemH;
			}
			else
			{
				// Take the dimensions from the first image for the item.
				if(itemImages[it] != null)
				{
					// A grid item takes its size from its first image, and an animation overrides
					// it.
					imageW = itemImages[it][0].getWidth() + 10;
					curH = itemImages[it][0].getHeight();
				}
				// Take the dimensions from the animation for the item.
				if(itemAnims[it] != null)
				{
					imageW = itemAnims[it].getWidth() + 10;
					curH = itemAnims[it].getHeight();
				}
			}
			itemImageW[it] = imageW;
			int curW = 0;
			// Work out the width of the choice images and labels.
			if(itemType[it] == TYPE_CHOICE)
			{
				int maxChoiceImageW = 0;
				Image[] images;
				if((images = choiceImages[it]) != null)
				{
					for(int i = 0; i < images.length; i++)
					{
						if(images[i] != null)
						{
							maxChoiceImageW = Math.max(maxChoiceImageW, images[i].getWidth() + 10);
						}
					}
				}
				Animation anim;
				if((anim = choiceAnims[it]) != null)
				{
					for(int i = 0; i < anim.getStateCount(); i++)
					{
						anim.setState(i, -1, true);
						maxChoiceImageW = Math.max(maxChoiceImageW, anim.getWidth() + 10);
					}
				}
				// `choiceImageW` holds the choice image area and `choiceTextW` the choice label area.
				// `paintItem` places both against the item's right edge.
				choiceImageW[it] = maxChoiceImageW;
				// Determine the width of the longest label.
				int maxChoiceLabelW = 0;
				if(choiceLabels[it] != null)
				{
					for(int i = 0; i < choiceLabels[it].length; i++)
					{
						String label;
						if((label = choiceLabels[it][i]) != null)
						{
							maxChoiceLabelW = Math.max(maxChoiceLabelW, choiceFont.stringWidth(label));
						}
					}
					// The 10 pixels of spacing are added only when labels exist.
					maxChoiceLabelW += 10;
				}
				choiceTextW[it] = maxChoiceLabelW;
				curW = maxChoiceImageW + maxChoiceLabelW;
			}
			// Slider width is fixed by its stripe count.
			if(itemType[it] == TYPE_SLIDER)
			{
				// A 9 pixel first stripe, 10 pixels per further stripe and 10 pixels of spacing.
				// `choiceCount` levels draw `choiceCount` - 1 stripes; for example, 5 levels give
				// 9 + 30 + 10 = 49.
				int sliderW = 9 + (choiceCount[it] - 2) * 10 + 10;
				choiceImageW[it] = sliderW;
				choiceTextW[it] = 0;
				curW += sliderW;
			}
			int imageLineW = 0;
			int curLineCount = 0;
			// Determine how many text lines the item image takes up.
			if(layoutMode == LAYOUT_GRID)
			{
				if(itemImages[it] != null)
				{
					imageLineW = itemImages[it][0].getWidth() + 10;
					// The number of text lines the image spans, rounded up, with each line taking
					// the font height + 5. For example, a 40 pixel image and a 12 pixel font give
					// 39/17 + 1 = 3 lines.
					curLineCount = ((itemImages[it][0].getHeight() - 1) / (itemFontHeight + 5)) + 1;
				}
				if(itemAnims[it] != null)
				{
					imageLineW = itemAnims[it].getWidth() + 10;
					curLineCount = ((itemAnims[it].getHeight() - 1) / (itemFontHeight + 5)) + 1;
				}
				imageLineCount[it] = curLineCount;
			}
			if(layoutMode == LAYOUT_LIST)
			{
				// In a list the image column adds to the item width; in a grid the image width
				// enters only through the lines beside it.
				curW += imageW;
			}
			// Calculate the dimensions of the item label.
			String[] lines = itemLines[it];
			String label;
			if((label = itemLabels[it]) != null)
			{
				// Set the fixed text if this is a list menu, or wrap text if it's a grid menu.
				if(layoutMode == LAYOUT_LIST)
				{
					// A list label stays one line and is clipped and scrolled when painted. A grid
					// label is wrapped by `wrapText`, which reads the static `measureFont` and
					// then clears it, so it is set right before each call.
					lines = new String[]{label};
				}
				else
				{
					// Get max text width by subtracting padding sizes from menu width.
					int maxItemTextW = contentW - 10 - curW;
					// Set the appropriate font, so measurement is correct.
					measureFont = layoutMode == LAYOUT_LIST ? choiceFont : itemFont;
					// Wrap the text into appropriately sized lines.
					lines = wrapText(label, maxItemTextW, imageLineW, curLineCount);
				}
			}
			// Work out the maximum width of the lines.
			if(lines != null)
			{
				// The first `curLineCount` lines sit beside the image, so the image width is added
				// to them.
				int maxLineW = 0;
				for(int i = 0; i < lines.length; i++)
				{
					int lineW;
					if(layoutMode == LAYOUT_LIST)
					{
						lineW = choiceFont.stringWidth(lines[i]);
					}
					else
					{
						lineW = itemFont.stringWidth(lines[i]);
					}
					// Include the image width on the lines beside the image.
					if(i < curLineCount)
					{
						lineW += imageLineW;
					}
					maxLineW = Math.max(maxLineW, lineW);
				}
				// The text area is capped to what remains after the choice or slider parts and 10
				// pixels of spacing. The 10 is then added back as the padding that `paintItemText`
				// uses with x + 5 and w - 10.
				int itemTextAreaW = Math.min(maxLineW, (contentW - curW) - 10);
				itemTextW[it] = itemTextAreaW + 10;
				curW += itemTextW[it];
				// Increase the height so that all label text fits within.
				int textH;
				if(layoutMode == LAYOUT_LIST)
				{
					textH = choiceFontHeight + 2;
				}
				else
				{
					// For example, 3 lines at font height 12 give 51.
					textH = itemFontHeight * lines.length + 5 * lines.length;
				}
				curH = Math.max(curH, textH);
				// Remove any string data associated with the item that has been pre-processed.
				if(!rearrange)
				{
					itemLabels[it] = null;
				}
				// Store the formatted text set.
				itemLines[it] = lines;
			}
			else if(itemImages[it] == null && itemAnims[it] == null)
			{
				// Set the height to 0 if there is no item image or label, so that the item is blank.
				curH = 0;
			}
			if(layoutMode == LAYOUT_GRID && lines == null)
			{
				// An image-only grid item takes its width from the image.
				curW += imageW;
			}
			if(!rearrange && (itemType[it] == TYPE_CHOICE || itemType[it] == TYPE_SLIDER))
			{
				// Outside `rearrange`, choice and slider rows span the full content width, so
				// their controls sit at the right edge, where `paintItem` places them from x + w.
				curW = contentW;
			}
			// Every non-blank row of a list menu has the same height.
			if(layoutMode == LAYOUT_LIST && curH > 0)
			{
				// Blank list items keep height 0 and take up no row.
				curH = rowH;
			}
			// Create the bounds rectangle for the menu item.
			itemBounds[(it << 2) + 2] = curW;		// Item width
			itemBounds[(it << 2) + 3] = curH;		// Item height
		} // end each item.
		// Work out the column positions (X-coordinates).
		for(int it = 0; it < itemCount; it++)
		{
			// Align menu items to the appropriate horizontal position.
			if((alignFlags & ALIGN_HCENTER) != 0)
			{
				// For example, `contentW` 222 and an item 100 wide give x = 61.
				itemBounds[(it << 2) + 0] = (contentW - itemBounds[(it << 2) + 2]) >> 1;
			}
		}
		// Work out row positions, repeating with room for the scroll arrows if the items don't fit.
		boolean overflow = false;
		// The first pass tries without arrows. A second pass reserves arrow gaps when the content
		// overflows, or when `wrapAround` is set and at least three rows fit with the gaps. That
		// pass clears `overflow`, so the loop runs at most twice.
		do
		{
			if(overflow)
			{
				contentY = baseContentY + gapBefore;
				contentH = thisContentH;
				// Arrows are centred horizontally. The up arrow is centred in the `gapBefore`
				// strip above the items, and the down arrow in the `gapAfter` strip below them.
				upArrowX = width >> 1;
				upArrowY = contentY - gapBefore + (gapBefore >> 1);
				downArrowY = contentY + contentH + (gapAfter >> 1);
			}
			else
			{
				contentH = fullContentH;
			}
			// Adjust to fill in partial rows in a grid menu.
			if(layoutMode == LAYOUT_GRID)
			{
				// Grid content is inset 1 pixel at top and bottom. Outside `rearrange`, its height
				// is cut to whole lines and half the remainder goes above. For example, height 100
				// becomes 98, which fits 5 lines = 85, and `contentY` moves down by 13>>1 = 6.
				contentY++;
				contentH -= 2;
				if(!rearrange)
				{
					// Define the space used for a line.
					int lineSpace = itemFontHeight + 5;
					// Base the menu height on whole line heights.
					contentY += (contentH % lineSpace) >> 1;
					contentH = (contentH / lineSpace) * lineSpace;
				}
			}
			int iy = 0;
			for(int it = 0; it < itemCount; it++)
			{
				// Items stack downward. In a grid the running total is rounded up to a whole line
				// so the next item starts on a line boundary; for example, 40 becomes 51 with 17
				// pixel lines.
				itemBounds[(it << 2) + 1] = iy;
				iy = iy + itemBounds[(it << 2) + 3];
				if(layoutMode == LAYOUT_GRID && iy != 0)
				{
					// Define the space used for a line.
					int lineSpace = itemFontHeight + 5;
					iy = (((iy - 1) / lineSpace) + 1) * lineSpace;
				}
			}
			if(itemCount > 0)
			{
				// `contentHeight` is the bottom of the last slot, and with no slots it keeps its
				// old value.
				contentHeight = itemBounds[((itemCount - 1) << 2) + 1] + itemBounds[((itemCount - 1) << 2) + 3];
			}
			if(overflow)
			{
				overflow = false;
			}
			else if(contentHeight > contentH)
			{
				overflow = true;
			}
			else if(!rearrange && wrapAround)
			{
				// Arrow space is reserved only if at least three rows or lines still fit after the
				// gaps.
				if(layoutMode == LAYOUT_LIST && thisContentH / rowH >= 3)
				{
					overflow = true;
				}
				else if(layoutMode == LAYOUT_GRID && thisContentH / (itemFontHeight + 5) >= 3)
				{
					overflow = true;
				}
			}
		} while(overflow);
		// Exit if laying out the current page.
		if(rearrange)
		{
			return;
		}
		// Work out how many items can fit per page.
		if(layoutMode == LAYOUT_LIST)
		{
			// These are whole rows per page. When scrolling, half the leftover goes above; for
			// example, height 100 and `rowH` 34 give 2 rows and move `contentY` down by 32>>1 =
			// 16.
			pageItems = contentH / rowH;
			if(contentH < contentHeight)
			{
				contentY += (contentH - (pageItems * rowH)) >> 1;
			}
		}
		// Ensure the first selectable item is focused.
		if(focusIndex == -1)
		{
			// This starts at the first focusable slot. The lines below keep `focusIndex` if it is
			// focusable and otherwise move to the nearest focusable slot before it, wrapping to the
			// end. For example, types [NONE, NORMAL, NORMAL] with no focus end on 1.
			focusIndex = nextFocusable(-1);
		}
		focusIndex = nextFocusable(focusIndex);
		if(focusIndex != -1)
		{
			focusIndex = prevFocusable(focusIndex);
		}
		// The offset is zeroed so that `focusItem` computes it from the top.
		scrollOffset = 0;
		if(focusIndex != -1)
		{
			focusItem(focusIndex);
		}
	}

	public final void reset()
	{
		// Clears key state, stops grid scrolling, restarts header text scrolling and the blink
		// clock, and returns both arrows to state 0. It needs the static arrow animations to be
		// assigned.
		resetKeys();
		scrollDirection = SCROLL_NONE;
		headerScrollTimer = 0;
		clock = 0;
		scrollUpArrow.setState(0, -1, true);
		scrollDownArrow.setState(0, -1, true);
	}

	/**
	 * Called each frame with the elapsed milliseconds. It advances grid scrolling, the header and
	 * focused-item marquee text, the animations and the arrows. It returns the last `handleKey`
	 * result exactly once, otherwise null; the returned array is the reused `tmpRet`, so its
	 * contents change with the next action.
	 */
	public final int[] update(int dt)
	{
		// Advance the blink clock.
		clock += dt;
		// The mask keeps `clock` non-negative after it wraps, which the modulo in `paintItem`
		// needs.
		clock &= 0xfffffff;
		if(scrollDirection != SCROLL_NONE && (contentHeight > contentH))
		{
			scrollAccum += dt;
			// Scroll one line every 300 milliseconds.
			int moveY = (scrollAccum * (itemFontHeight + 5)) / 300;
			scrollAccum -= (moveY * 300) / (itemFontHeight + 5);
			if(scrollDirection == SCROLL_UP)
			{
				scrollOffset -= moveY;
			}
			else if(scrollDirection == SCROLL_DOWN)
			{
				scrollOffset += moveY;
			}
			// Stop after a single step if the key was already released.
			if(scrollState == MENUITEM_KEYSTATE_SCROLL_END)
			{
				scrollDirection = SCROLL_NONE;
			}
			else
			{
				scrollState = MENUITEM_KEYSTATE_SCROLLING;
			}
			// Keep the scroll within the content.
			scrollOffset = Math.max(scrollOffset, 0);
			// The enclosing check ensures `contentHeight - contentH` is positive, so the offset
			// ends in 0..contentHeight-contentH.
			scrollOffset = Math.min(scrollOffset, contentHeight - contentH);
		}
		// Update the header animation and scrolling text.
		if(hasHeader)
		{
			if(headerAnim != null)
			{
				headerAnim.update(dt);
			}
			if(headerLines != null)
			{
				// `scrollText` works on the shared `textScroll` fields, so the header state is
				// copied in before the call and out after it. The focused item does the same with
				// its own fields below.
				textScrollTimer = headerScrollTimer;
				textScrollPos = headerScrollPos;
				textScrollDir = headerScrollDir;
				scrollText(dt, headerFont.stringWidth(headerLines[0]), headerTextW - 10);
				headerScrollPos = textScrollPos;
				headerScrollDir = textScrollDir;
				headerScrollTimer = textScrollTimer;
			}
		}
		for(int it = 0; it < itemCount; it++)
		{
			if(itemAnims[it] != null)
			{
				itemAnims[it].update(dt);
			}
			if(choiceAnims != null && choiceAnims[it] != null)
			{
				choiceAnims[it].update(dt);
			}
			// Update the scrolling text for the focused item.
			if(it == focusIndex && itemLines[it] != null)
			{
				// Set the scrolling text state.
				textScrollTimer = itemScrollTimer;
				if(itemLines[it] != null)
				{
					textScrollPos = itemScrollPos;
					textScrollDir = itemScrollDir;
					// Only the focused item's first line is measured, and with `choiceFont`. There
					// is only one item marquee state, which is why `focusItem` restarts it.
					scrollText(dt, choiceFont.stringWidth(itemLines[it][0]), itemTextW[it] - 10);
					itemScrollPos = textScrollPos;
					itemScrollDir = textScrollDir;
				}
				// Store the new scrolling state.
				itemScrollTimer = textScrollTimer;
			}
		}
		// Update the scroll arrows.
		scrollUpArrow.update(dt);
		scrollDownArrow.update(dt);
		if(layoutMode == LAYOUT_GRID)
		{
			int state;
			// Up arrow.
			state = scrollDirection == SCROLL_UP ? 2 : 0;
			if(state != scrollUpArrow.getState())
			{
				// Grid arrows show state 2 while scrolling that way and 0 otherwise. List arrows
				// are set to state 1 by `handleKey` and drop back to 0 once that animation
				// finishes.
				scrollUpArrow.setState(state, -1, true);
			}
			// Down arrow.
			state = scrollDirection == SCROLL_DOWN ? 2 : 0;
			if(state != scrollDownArrow.getState())
			{
				scrollDownArrow.setState(state, -1, true);
			}
		}
		else
		{
			if(scrollUpArrow.isFinished())
			{
				scrollUpArrow.setState(0, -1, true);
			}
			if(scrollDownArrow.isFinished())
			{
				scrollDownArrow.setState(0, -1, true);
			}
		}
		// Return the pending action, if any, only once.
		if(actionPending)
		{
			// Clearing the flag also lets `handleKey` accept input again.
			actionPending = false;
			return tmpRet;
		}
		return null;
	}

	public final void paint(Graphics g, int x, int y)
	{
		// Adjust offsets for a framed menu.
		if(framed)
		{
			// The same 4 pixel inset that `layout` took from the frame.
			x += 4;
			y += 4;
		}
		// Remember the clip area.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int hdrX = 0, hdrY = 0, hdrW = 0, hdrH = 0;
		int bGX = x, bGY = y, bGW = width, bGH = height;
		if(hasHeader)
		{
			if(headerAtTop)
			{
				hdrX = 0;
				hdrY = 0;
				// A top header is drawn from the screen origin whatever x and y are.
				hdrW = screenW;
			}
			else
			{
				hdrX = x;
				hdrY = y;
				hdrW = width;
			}
			hdrH = headerH;
		}
		if(hasHeader && headerBelow)
		{
			// Paint the menu header area background.
			g.setClip(hdrX, hdrY, hdrW, hdrH);
			fillGradient(g, hdrX, hdrY, hdrW, hdrH, 0x000000, 0x000000, 2);
			// Only the area below the header is now relevant for the rest of the painting.
			bGY += hdrH;
			// A header drawn below gets its own band, so the background starts under it.
			bGH -= hdrH;
		}
		if(hasBorder)
		{
			// Paint the menu background.
			g.setClip(bGX, bGY, bGW, bGH);
			fillGradient(g, bGX, bGY, bGW, bGH, backColor, foreColor, 3);
		}
		if(framed)
		{
			// Recalculate the border area, as the border is formed outside the menu area.
			if(!headerAtTop && headerBelow)
			{
				// For a header inside a framed menu, the header strip is added back so the frame
				// encloses it. The rectangle then grows 4 pixels per side to reach the frame
				// outside the menu.
				bGY -= hdrH;
				bGH += hdrH;
			}
			bGX -= 4;
			bGY -= 4;
			bGW += 8;
			bGH += 8;
			// Paint the border.
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.setClip(bGX, bGY, bGW, bGH);
			// The four rectangles form a 4 pixel frame: two outer lines in this colour, then a
			// `backColor` line, then an inner line in this colour again.
			g.setColor(0xff);
			g.drawRect(bGX, bGY, bGW - 1, bGH - 1);
			g.drawRect(bGX + 1, bGY + 1, bGW - 3, bGH - 3);
			g.drawRect(bGX + 3, bGY + 3, bGW - 7, bGH - 7);
			g.setColor(backColor);
			g.drawRect(bGX + 2, bGY + 2, bGW - 5, bGH - 5);
			g.setClip(cx, cy, cw, ch);
		}
		// If the menu has a header, set up a new clipping area and draw its contents.
		int ciy = y;
		if(hasHeader)
		{
			// Icon and text are painted side by side from the header's aligned x, with the text
			// after `headerIconW`.
			int itemX = hdrX + headerX;
			g.setClip(itemX, hdrY, hdrW, headerH);
			paintItemImage(g, HEADER_ITEM_NUM, itemX, hdrY, headerIconW, hdrH);
			paintItemText(g, HEADER_ITEM_NUM, itemX + headerIconW, hdrY, headerTextW, hdrH);
			ciy += headerH;
		}
		// Items are clipped to the area under the header.
		g.setClip(x, ciy, width, height - headerH);
		// Work out centering offset, if necessary.
		if((alignFlags & ALIGN_VCENTER) != 0)
		{
			if(contentHeight < contentH)
			{
				// Shifts by half the unused height; for example, page 100 and content 60 move the
				// items down by 20.
				y += (contentH - contentHeight) >> 1;
			}
		}
		// Paint the relevant menu items per the menu type.
		if(layoutMode == LAYOUT_LIST)
		{
			for(int it = 0; it < itemCount; it++)
			{
				// Determine the item's position in the layout.
				int itemX = x + leftPad + itemBounds[it << 2];
				// List item y is relative to the page, and only fully visible rows are painted;
				// partial rows are skipped.
				int itemY = itemBounds[(it << 2) + 1] - scrollOffset;
				int itemW = itemBounds[(it << 2) + 2];
				int itemH = itemBounds[(it << 2) + 3];
				// Will the item fit on the 'page'?
				if(itemY >= 0 && (itemY + itemH) <= contentH)
				{
					// Paint the item.
					itemY += y + contentY;
					g.setClip(x + leftPad, y + contentY, contentW, contentH);
					paintItem(g, it, itemX, itemY, itemW, itemH, x);
				}
			}
		}
		else if(layoutMode == LAYOUT_GRID)
		{
			for(int it = 0; it < itemCount; it++)
			{
				// Determine the item's position in the layout.
				int itemX = leftPad + itemBounds[it << 2];
				// Grid items are painted when even partly visible; the clip cuts off the hidden
				// part.
				int itemY = contentY + itemBounds[(it << 2) + 1] - scrollOffset;
				int itemW = itemBounds[(it << 2) + 2];
				int itemH = itemBounds[(it << 2) + 3];
				// Is the item at least partially visible?
				if(itemY + itemH >= contentY && itemY < contentY + contentH)
				{
					// Paint a clipped item section.
					g.setClip(x + leftPad, y + contentY, contentW, contentH);
					paintItem(g, it, x + itemX, y + itemY, itemW, itemH, x);
				}
			}
		}
		// Paint the up and down arrows to indicate that more items may be scrolled.
		boolean drawArrowUp = scrollOffset > 0,
				drawArrowDown = scrollOffset + contentH < contentHeight;
		// An arrow appears while content is hidden on its side, or while its state-1 animation
		// from `handleKey` is playing.
		if(drawArrowUp || scrollUpArrow.getState() == 1)
		{
			// Determine the base position, then adjust by half image size to compensate for the top/left drawing behaviour.
			int ax = x + upArrowX;
			int ay = y + upArrowY;
			ax -= scrollUpArrow.getWidth() >> 1;
			ay -= scrollUpArrow.getHeight() >> 1;
			// Arrows are painted with the caller's clip so they can lie in the gaps outside the
			// item area.
			g.setClip(clipX, clipY, clipW, clipH);
			scrollUpArrow.draw(g, ax + scrollUpArrow.getOffsetX(), ay + scrollUpArrow.getOffsetY());
		}
		if(drawArrowDown || scrollDownArrow.getState() == 1)
		{
			// Determine the base position, then adjust by half image size to compensate for the top/left drawing behaviour.
			int ax = x + upArrowX;
			// Both arrows share the `upArrowX` column.
			int ay = y + downArrowY;
			ax -= scrollDownArrow.getWidth() >> 1;
			ay -= scrollDownArrow.getHeight() >> 1;
			g.setClip(clipX, clipY, clipW, clipH);
			scrollDownArrow.draw(g, ax + scrollDownArrow.getOffsetX(), ay + scrollDownArrow.getOffsetY());
		}
		// Restore clip.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void handleKey(int keyCode, int state)
	{
		// Action codes: -1 none, 0 exit with the key code, 1 item selected or edited.
		int action = -1;
		// Can ignore movement if menu action is pending.
		if(!actionPending)
		{
			// While `actionPending` is set, all input is ignored until `update` collects the
			// result. State 0 maps `keyCode` through `Platform.toKeypadKey` and handles the digit
			// keys. State 1 ends grid scrolling. State 3 compares the raw `keyCode` with
			// `keyCodes`.
			switch(state)
			{
				case 0:
					// Translate the real key pressed into a keypad key.
					int key = Platform.toKeypadKey(keyCode);
					// In a list, use left/right to adjust the value of the focused slider or choice.
					if(layoutMode == LAYOUT_LIST && focusIndex != -1 && (itemType[focusIndex] == TYPE_SLIDER || itemType[focusIndex] == TYPE_CHOICE) && itemDisabled[focusIndex] != 1)
					{
						// Remember the previously selected choice index.
						int oldChoiceIndex = choiceIndex[focusIndex];
						// Left and right change the value only of a focused slider or choice whose
						// `itemDisabled` is not 1.
						if(key == 52)		// '4'
						{
							choiceIndex[focusIndex]--;
						}
						else if(key == 54)	// '6'
						{
							choiceIndex[focusIndex]++;
						}
						// Sliders don't wrap around, choices do.
						if(itemType[focusIndex] == TYPE_SLIDER)
						{
							// Clamped to 0..choiceCount-1; for example, 5 levels keep 0..4.
							choiceIndex[focusIndex] = Math.max(Math.min(choiceIndex[focusIndex], choiceCount[focusIndex] - 1), 0);
						}
						else
						{
							// Adding `choiceCount` before the modulo turns -1 into the last
							// choice; for example, 3 choices take -1 to 2.
							choiceIndex[focusIndex] = (choiceIndex[focusIndex] + choiceCount[focusIndex]) % choiceCount[focusIndex];
						}
						// Only perform action if the chosen index has been changed.
						if(choiceIndex[focusIndex] != oldChoiceIndex)
							action = 1;
					}
					// Key 5 is checked even after a left or right press has been handled above.
					// The key code is a single value, so at most one branch applies.
					if(key == 53)			// '5'
					{
						if(layoutMode == LAYOUT_LIST)
						{
							if(focusIndex != -1 && itemDisabled[focusIndex] != 1)
							{
								// Perform proper action for selected data.
								if(itemType[focusIndex] == TYPE_NORMAL)
								{
									action = 1;
								}
								else if(itemType[focusIndex] == TYPE_CHOICE || itemType[focusIndex] == TYPE_SLIDER)
								{
									// Unlike left and right, select wraps sliders too, from the
									// top level back to 0.
									choiceIndex[focusIndex] = (choiceIndex[focusIndex] + 1) % choiceCount[focusIndex];
									action = 1;
								}
							}
						}
						else
						{
							// A grid menu exits as if the select key had been pressed.
							action = 0;
							// A grid menu reports `keyCodes[MENUITEM_KEY_SELECT]` as the key that
							// ended it.
							keyCode = keyCodes[MENUITEM_KEY_SELECT];
						}
					}
					else if(key == 50)		// '2'
					{
						if(layoutMode == LAYOUT_LIST)
						{
							// Move to the previous item.
							int i = prevFocusable(focusIndex);
							// Focus is blocked only when no slot is focusable, since the search
							// wraps.
							if(i != -1)
							{
								focusItem(i);
								// The up arrow flashes only if there is still content above after
								// the move.
								if(scrollOffset > 0)
									scrollUpArrow.setState(1, 1, true);
								// Pending platform key state is cleared and the exit keys are set
								// again after the move.
								resetKeys();
							}
						}
						else if(layoutMode == LAYOUT_GRID)
						{
							// Grid menus start a smooth scroll, and `update` moves the content
							// until the key is released.
							scrollDirection = SCROLL_UP;
							scrollState = MENUITEM_KEYSTATE_SCROLL_START;
						}
					}
					else if(key == 56)		// '8'
					{
						if(layoutMode == LAYOUT_LIST)
						{
							// Move to the next item.
							int i = nextFocusable(focusIndex);
							if(i != -1)
							{
								focusItem(i);
								if(scrollOffset + contentH < contentHeight)
									scrollDownArrow.setState(1, 1, true);
								resetKeys();
							}
						}
						else if(layoutMode == LAYOUT_GRID)
						{
							scrollDirection = SCROLL_DOWN;
							scrollState = MENUITEM_KEYSTATE_SCROLL_START;
						}
					}
					break;
																			
				case 1:
					// Stop scrolling, or let the first scroll step happen before stopping.
					if(scrollState == MENUITEM_KEYSTATE_SCROLLING)
					{
						// Release stops at once if a step has already happened; otherwise END lets
						// `update` take one step first, so a short tap still scrolls.
						scrollDirection = SCROLL_NONE;
					}
					else
					{
						scrollState = MENUITEM_KEYSTATE_SCROLL_END;
					}
					break;
												
		 		case 3:
		 			if(layoutMode == LAYOUT_LIST)
		 			{
			 			// Check for a key action which should cause the menu to exit.
						if(keyCode == keyCodes[MENUITEM_KEY_EXIT])
						{
							// This key exits with action 0 and its own code.
							action = 0;
						}
						// If one code matches both exit keys, action 1 wins because it is set
						// last.
						if(focusIndex != -1 && itemDisabled[focusIndex] != 1 && keyCode == keyCodes[MENUITEM_KEY_SELECT])
						{
							// Update a choice item's state when selected with the 'fire' key.
							if(itemType[focusIndex] == TYPE_SLIDER || itemType[focusIndex] == TYPE_CHOICE)
							{
								choiceIndex[focusIndex] = (choiceIndex[focusIndex] + 1) % choiceCount[focusIndex];
							}
							action = 1;
						}
					}
					else
					{
						action = 0;
					}
					break;

				default:
					break;
			} // end switch (state)

			// Store the action to be returned by update().
			if(action != -1)
			{
				// `tmpRet[1]` holds the focused item's id for action 1 and the key code for action
				// 0.
				actionPending = true;
				tmpRet[0] = action;
				if(action == 1)
					tmpRet[1] = itemIds[focusIndex];
				else
					tmpRet[1] = keyCode;
			}
		} // end if(!actionPending)
	}

	public final void focusItem(int index)
	{
		// Focus on the first focusable item from the given index onwards.
		focusIndex = nextFocusable(index - 1);
		// The search starts at index - 1, so the slot at index is tested first, wrapping forward.
		// With nothing focusable, the scroll is left as it was.
		if(focusIndex == -1)
		{
			return;
		}
		// Restart the scrolling text of the focused item.
		itemScrollTimer = 0;
		itemScrollPos = 0;
		itemScrollDir = 0;
		// Scroll the menu to ensure the item is completely visible.
		if(contentHeight > contentH)
		{
			// First of all determine by how much rows the list can be scrolled.
			int curScrollRow = (scrollOffset / rowH);
			// The row maths assumes every row is `rowH` tall, as in list layout.
			int rowCount = contentHeight / rowH;
			int itemRow = itemBounds[(index << 2) + 1] / rowH;
			// Work out the row to scroll down so that the current item will be displayed.
			int bottomRow = itemRow - (pageItems - 1 >> 1);
			// Work out the row to scroll up so that the current item will be displayed.
			int topRow = itemRow - (pageItems >> 1);
			// The focused row is kept in the middle of the page and clamped at both ends. For
			// example, `rowH` 20, `pageItems` 5, 10 rows and item row 8 give topRow = bottomRow =
			// 6, then min(6, 10 - 5) = 5, so the offset is 100 and rows 5..9 are shown.
			int scrollRow = Math.max(curScrollRow, topRow);
			scrollRow = Math.min(scrollRow, bottomRow);
			// Sort out boundary cases for scrolling topmost and bottommost items.
			scrollRow = Math.max(scrollRow, 0);
			scrollRow = Math.min(scrollRow, rowCount - pageItems);
			scrollOffset = scrollRow * rowH;
		}
		else
		{
			scrollOffset = 0;
		}
		// `itemScrollDir` 0 makes the new item's text first count down to -25 in `scrollText`, a
		// one-second pause, before it scrolls.
		itemScrollDir = 0;
		itemScrollPos = 0;
	}

	// Clear the ready-state of any previous keypress.
	private void resetKeys()
	{
		// Clears platform key state and sets the exit keys back to state 0. The select key is
		// skipped when the focused item's `itemDisabled` is 1. Grid menus also return to the top.
		Platform.clearCommands();
		// Reset key actions.
		int disabled = 0;
		if(itemDisabled != null && focusIndex < itemDisabled.length && focusIndex != -1)
			disabled = itemDisabled[focusIndex];
		if(keyCodes[MENUITEM_KEY_SELECT] != -1 && disabled != 1)
		{
			Platform.addCommand(keyCodes[MENUITEM_KEY_SELECT], 0);
		}
		if(keyCodes[MENUITEM_KEY_EXIT] != -1)
		{
			Platform.addCommand(keyCodes[MENUITEM_KEY_EXIT], 0);
		}
		// Ensure any previous scroll offset is cleared.
		if(layoutMode == LAYOUT_GRID)
		{
			scrollOffset = 0;
		}
		itemScrollTimer = 0;
	}

	private int nextFocusable(int index)
	{
		// Searches forward from index + 1 with wrap-around over `itemCount` slots, so index itself
		// is tested last, and -1 starts at slot 0. For example, count 4 and index 2 test 3, 0, 1,
		// 2.
		if(itemCount == 0)
			return -1;
		// Start from the next item to that currently focused.
		index++;
		for(int i = itemCount - 1; i >= 0; i--)
		{
			index %= itemCount;
			if(isFocusable(index))
			{
				return index;
			}
			index++;
		}
		// Return -1 if no focusable item was found.
		return -1;
	}

	private int prevFocusable(int index)
	{
		// Searches backward from index - 1 with wrap-around, testing index last. -1 is treated as
		// 0, so the search then begins at the last slot. For example, count 4 and index 1 test 0,
		// 3, 2, 1.
		if(itemCount == 0)
			return -1;
		// If no item is focused, start at the start of the list of items.
		if(index == -1)
		{
			index = 0;
		}
		// Loop to find a focusable item. Start with the previous item in the menu.
		for(int i = itemCount - 1; i >= 0; i--)
		{
			index = (index + itemCount - 1) % itemCount;
			if(isFocusable(index))
			{
				return index;
			}
		}
		// Return -1 if no focusable item was found.
		return -1;
	}

	// Determine if the specified menu item index can be focused.
	private boolean isFocusable(int index)
	{
		// `itemDisabled` is not checked here, so disabled items can still take focus.
		if(itemType[index] == TYPE_NORMAL || itemType[index] == TYPE_SLIDER || itemType[index] == TYPE_CHOICE)
		{
			return true;
		}
		return false;
	}

	// This method takes the specified text and returns String objects for each line required, measured with measureFont.
	static String[] wrapText(String str, int maxW, int imageW, int lineCount)
	{
		// `wrapText` splits `str` into lines no wider than `maxW`, measuring each character with
		// `measureFont.font.charWidth`; the first `lineCount` lines get `imageW` less room.
		// Paragraphs are separated by the two-character sequence of a backslash followed by n in
		// the string. `measureFont` is cleared before returning, so callers set it before each
		// call.
		char[] wrapChars = {'.', '/'};
		// A shadowed font loses 2 pixels of width.
		int availW = maxW - (measureFont.shadow ? 2 : 0);
		int c = 0;
		int paraEnd = 0;
		int len = str.length();
		Vector lineList = new Vector();
		int line = 0;
		// Ensure that at least one line is returned.
		if(str.length() == 0)
			lineList.addElement(str);
		// An empty string has already produced one empty line, so this loop does not run.
		while(paraEnd < len)
		{
			// The search starts at `c`, so each paragraph finds its own end.
			paraEnd = str.indexOf("\\n", c);
			if(paraEnd == -1)
				paraEnd = len;
			boolean wrapped = false;
			while(wrapped == false)
			{
				int i = c;
				int lineW = 0;
				int afterSpace = -1;
				int lineMaxW = availW;
				// Leave room for the image beside the first lines.
				if(line < lineCount)
				{
					lineMaxW -= imageW;
				}
				// Characters are added until the width passes `lineMaxW`, so `i` stops one past the
				// first character that overflows. `afterSpace` is the position just after the latest
				// space.
				while(lineW <= lineMaxW && i < paraEnd)
				{
					char ch = str.charAt(i);
					lineW += measureFont.font.charWidth(ch);
					i++;
					if(ch == ' ')
					{
						afterSpace = i;
					}
				}
				// Determine if the paragraph fits on a single line.
				if(i == paraEnd && lineW <= lineMaxW)
				{
					// The rest of the paragraph fits, so this line closes the paragraph.
					wrapped = true;
				}
				// Wrap on the last space of this line.
				else if(afterSpace != -1)
				{
					// `afterSpace` - 1 is the space itself, which stays out of the line and is skipped
					// below. For example, "ab cd" with room for "ab c" gives the line "ab", and
					// the next line starts at "cd".
					i = afterSpace - 1;
				}
				else
				{
					// Attempt to wrap on some of the preferred characters.
					i--;
					// With no space, the overflowing character is dropped from the line. The code
					// then looks back, no further than `c` + 1, for a '.' or '/' and breaks just
					// after it; if none is found, the break stays before the overflowing
					// character.
					boolean preferredBreak = false;
					for(int j = i; j > c && preferredBreak == false; j--)
					{
						char ch = str.charAt(j);
						int k = wrapChars.length;
						while(--k >= 0 && preferredBreak == false)
						{
							if(ch == wrapChars[k])
							{
								i = j + 1;
								preferredBreak = true;
							}
						}
					}
				}
				// Add the current line to the main vector.
				lineList.addElement(str.substring(c, i));
				line++;
				// Skip the newline sequence at the end of a paragraph, or the space the line wrapped on.
				if(wrapped && i < len)
				{
					// Skips the two characters that separate paragraphs. At the end of the string
					// nothing is skipped, so the outer loop ends.
					i += 2;
				}
				else if(afterSpace != -1)
					i++;
				c = i;
			} // end while(!wrapped)
		}
		// Copy the lines into an array.
		String[] lines = new String[lineList.size()];
		for(int i = 0; i < lines.length; i++)
		{
			lines[i] = (String) lineList.elementAt(i);
		}
		// The static is cleared so every caller must choose the font again.
		measureFont = null;
		return lines;
	}

	// Fill an area with a vertical gradient between two colours, painted in bands of the given height.
	private static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor, int step)
	{
		// Equal colours fill once. Otherwise each RGB channel runs linearly from `fromColor` at
		// row 0 to `toColor` at row h - 1, in bands of `step` rows, with the last band shortened.
		// For example, h 5 and step 2 give bands at 0, 2 and 4 with heights 2, 2, 1, and red from
		// 0 to 200 gives 0, 100, 200.
		if(fromColor != toColor)
		{
			int r = fromColor >> 16 & 0xff;
			int gr = fromColor >> 8 & 0xff;
			int b = fromColor & 0xff;
			int dr = (toColor >> 16 & 0xff) - r;
			int dg = (toColor >> 8 & 0xff) - gr;
			int db = (toColor & 0xff) - b;
			for(int i = 0; i < h; i += step)
			{
				if(i + step > h)
				{
					step = h - i;
				}
				// Each band takes the colour of its first row.
				g.setColor(r + i * dr / (h - 1), gr + i * dg / (h - 1), b + i * db / (h - 1));
				g.fillRect(x, y + i, w, step);
			}
		}
		else
		{
			g.setColor(fromColor);
			g.fillRect(x, y, w, h);
		}
	}

	private void scrollText(int dt, int textW, int boundW)
	{
		// No scrolling is required if the text fits within the item area.
		if((textW -= boundW) <= 0)
		{
			// Text that fits stays at position 0, with no timer or direction change.
			textScrollPos = 0;
			return;
		}
		// The position runs from -25 up to the overflow + 25. `paintItemText` shifts only for
		// positions of 0 or more, up to the overflow, so both ends hold still for 25 steps. For
		// example, 150 pixel text in a 100 pixel box runs from -25 to 75 and moves at most 50.
		textW += 25;
		// A large dt takes several 1 pixel steps in this loop, one per 40 ms.
		textScrollTimer -= dt;
		while(textScrollTimer < 0)
		{
			// Update the position of the text.
			if(textScrollDir == 1)
			{
				textScrollPos++;
			}
			else
			{
				textScrollPos--;
			}
			if(textScrollPos > textW)
			{
				textScrollPos = textW;
				textScrollDir = 0;
			}
			else if(textScrollPos < -25)
			{
				textScrollPos = -25;
				textScrollDir = 1;
			}
			textScrollTimer += 40;
		} // end while (textScrollTimer < 0)
	}

	// This function paints a menu item: the focus background, image, label and any slider or choice content.
	private void paintItem(Graphics g, int itemIndex, int x, int y, int w, int h, int menuX)
	{
		// `textW` is 0 for an item with no lines, which also selects the list offset below.
		int textW = itemTextW[itemIndex];
		int labelOffset = itemImageW[itemIndex];
		// In a grid menu the label starts at the item's left edge and flows around the image.
		if(layoutMode == LAYOUT_GRID && textW > 0)
		{
			// A grid label starts at the item's left edge, and `paintItemText` moves the lines
			// beside the image right by the image width. Only list menus paint a focus bar, across
			// the whole content width.
			labelOffset = 0;
		}
		// If the item is focused, paint the focused background area.
		else if(layoutMode == LAYOUT_LIST && itemIndex == focusIndex)
		{
			g.setColor(focusColor);
			g.fillRect(menuX + leftPad, y, contentW, h);
		}
		// Skip the item while its blink pattern is in an odd (hidden) phase.
		if(blinkPhases != null && blinkPhases[itemIndex] != null)
		{
			// `blinkPhases` lists phase durations. The clock modulo their sum selects a phase,
			// and odd phases hide the item. For example, {300, 200} shows it while clock % 500 is
			// below 300 and hides it from 300 to 499.
			int[] phases = blinkPhases[itemIndex];
			int total = 0;
			for(int i = 0; i < phases.length; i++)
			{
				total += phases[i];
			}
			int phaseTime = clock % total;
			total = 0;
			for(int i = 0; i < phases.length; i++)
			{
				total += phases[i];
				if(phaseTime < total)
				{
					if((i & 0x1) == 0x1)
					{
						return;
					}
					break;
				}
			}
		}
		// Paint the item image and label.
		paintItemImage(g, itemIndex, x, y, itemImageW[itemIndex], h);
		paintItemText(g, itemIndex, x + labelOffset, y, textW, h);
		// Paint the slider or choice content, if present for the item.
		if(itemType[itemIndex] == TYPE_CHOICE)
		{
			// The choice area ends at the item's right edge: first the image area, `choiceImageW`
			// wide, then the label area, `choiceTextW` wide.
			int choiceImageX = x + w - choiceTextW[itemIndex] - choiceImageW[itemIndex];
			int selectedIndex = choiceIndex[itemIndex];
			Image img;
			if(choiceImages[itemIndex] != null && (img = choiceImages[itemIndex][selectedIndex]) != null)
			{
				// The image is centred in its area and in the row.
				g.drawImage(img, choiceImageX + (choiceImageW[itemIndex] >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
			}
			if(choiceAnims[itemIndex] != null)
			{
				Animation anim = choiceAnims[itemIndex];
				if(selectedIndex != anim.getState())
				{
					// The animation state follows the selected choice.
					anim.setState(selectedIndex, -1, true);
				}
				anim.draw(g, choiceImageX + anim.getOffsetX() + (choiceImageW[itemIndex] - anim.getWidth() >> 1), y + anim.getOffsetY() + (h - anim.getHeight() >> 1));	
			}
			// Paint the choice label, if there is one.
			String choiceLabel;
			if(choiceLabels[itemIndex] != null && (choiceLabel = choiceLabels[itemIndex][selectedIndex]) != null)
			{
				// The label starts 5 pixels after the image area and is centred in the row by font
				// height.
				int labelX = choiceImageX + choiceImageW[itemIndex] + 5;
				int labelY = y + (h - choiceFontHeight >> 1);
				choiceFont.drawString(g, choiceLabel, labelX, labelY, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if(itemType[itemIndex] == TYPE_SLIDER)
		{
			// Paint an item whose levels are represented using stripes of increasing height.
			int startingX = x + w - choiceTextW[itemIndex] - choiceImageW[itemIndex];
			int noOfStripes = choiceCount[itemIndex] - 1;
			int selectedIndex = choiceIndex[itemIndex];
			for(int i = 1; i <= noOfStripes; i++)
			{
				int thisX = startingX + ((i - 1) * 10) + 5;
				// All stripes share a baseline at the bottom of a font-height band centred in the
				// row, and grow linearly. For example, font 12 and 4 stripes give heights 3, 6, 9,
				// 12. Stripes up to the current level use the first colour.
				int thisY = y + ((h + choiceFontHeight) >> 1);
				int thisHeight = (choiceFontHeight * i) / noOfStripes;
				if(selectedIndex >= i)
				{
					g.setColor(0xff0000);
				}
				else
				{
					g.setColor(0x3f0000);
				}
				g.fillRect(thisX, thisY - thisHeight, 9, thisHeight);
			}
		}
	}

	// Paint the image and animation of a menu item, or of the header.
	private void paintItemImage(Graphics g, int itemIndex, int x, int y, int w, int h)
	{
		// The index of the image corresponds with the current state of the item: normal, focused, disabled, or off.
		boolean isHeader = itemIndex == HEADER_ITEM_NUM;
		// List items use image 0 when normal, 1 when focused, 2 when `itemDisabled` is not 0, and 3
		// when a choice or slider is at index 0. The header and grid items always use 0. Item
		// animations take this same number as their state.
		int imgIndex;
		if(!isHeader && layoutMode != LAYOUT_GRID)
		{
			if(itemDisabled[itemIndex] == 0)
			{
				imgIndex = focusIndex == itemIndex ? 1 : 0;
			}
			else
			{
				imgIndex = 2;
			}
			// Use a differently numbered image if the item is a slider/choice and the level is off.
			if((itemType[itemIndex] == TYPE_CHOICE || itemType[itemIndex] == TYPE_SLIDER) && choiceIndex[itemIndex] == 0)
			{
				imgIndex = 3;
			}
		}
		else
		{
			imgIndex = 0;
		}
		// Paint the image for the relevant item.
		Image image = null;
		if(isHeader)
			image = headerIcon;
		else
		{
			if(itemImages[itemIndex] != null)
				image = itemImages[itemIndex][imgIndex];
		}
		if(image != null)
		{
			// The image is centred horizontally in w.
			int imageX = x + ((w - image.getWidth()) >> 1);
			int imageY = y;
			if(!isHeader && layoutMode != LAYOUT_LIST)
			{
				// When a grid label continues below the image, the image is centred against the
				// lines beside it; otherwise it is top-aligned. For example, 3 lines at font 12
				// give 46, so a 40 pixel image moves down 3.
				if(itemLines[itemIndex] != null && itemLines[itemIndex].length > imageLineCount[itemIndex])
				{
					int textH = imageLineCount[itemIndex] * (itemFontHeight + 5) - 5;
					if(image.getHeight() > textH)
					{
						textH += 5;
					}
					imageY += textH - image.getHeight() >> 1;
				}
			}
			else
			{
				// List and header images are centred in the row height.
				imageY += h - image.getHeight() >> 1;
			}
			g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
		}
		// Paint the animation for the relevant item.
		Animation anim;
		if(isHeader)
			anim = headerAnim;
		else
		{
			anim = itemAnims[itemIndex];
		}
		if(anim != null)
		{
			// The state changes only when it differs, so a playing animation is not restarted
			// every frame.
			if(imgIndex != anim.getState())
			{
				anim.setState(imgIndex, -1, true);
			}
			int ax = x + ((w - anim.getWidth()) >> 1);
			int ay = y;
			if(!isHeader && layoutMode != LAYOUT_LIST)
			{
				if(itemLines[itemIndex] != null && itemLines[itemIndex].length > imageLineCount[itemIndex])
				{
					int textH = imageLineCount[itemIndex] * (itemFontHeight + 5) - 5;
					if(anim.getHeight() > textH)
						textH += 5;
					ay += (textH - anim.getHeight()) >> 1;
				}
			}
			else
			{
				ay += (h - anim.getHeight()) >> 1;
			}
			// Adjust XY according to the animation's offsets.
			anim.draw(g, ax + anim.getOffsetX(), ay + anim.getOffsetY());
		}
	}

	// Paint the label of a menu item, or of the header.
	private void paintItemText(Graphics g, int itemIndex, int x, int y, int w, int h)
	{
		// The header uses the header font, list items use `choiceFont`, and grid items use
		// `itemFont`.
		String[] lines;
		if(itemIndex == HEADER_ITEM_NUM)
			lines = headerLines;
		else
			lines = itemLines[itemIndex];
		if(lines != null)
		{
			// A 5 pixel inset, half of the 10 pixels of spacing added to text widths in `layout`.
			x += 5;
			// Pick the font for the label.
			int fontH = itemFontHeight;
			OutlinedFont f = itemFont;
			if(itemIndex == HEADER_ITEM_NUM)
			{
				fontH = headerFontHeight;
				f = headerFont;
			}
			else if(layoutMode == LAYOUT_LIST)
			{
				fontH = choiceFontHeight;
				f = choiceFont;
			}
			if(itemIndex != HEADER_ITEM_NUM && layoutMode == LAYOUT_GRID)
			{
				int lineY = y;
				// Define the space used for a line.
				int lineSpace = fontH + 5;
				// Only draw the lines that fall within the clip area.
				int minLine = 0;
				int clipY = g.getClipY();
				int clipH = g.getClipHeight();
				if(lineY < clipY)
				{
					minLine = (clipY - lineY) / lineSpace;
				}
				int s = clipY + clipH;
				s -= (lineY + (minLine * lineSpace));
				int maxLine = minLine + ((s == 0 ? 0 : ((s - 1) / lineSpace) + 1));
				maxLine = Math.min(maxLine, itemLines[itemIndex].length);
				int imageW = 0, imageLines = 0;
				if(layoutMode == LAYOUT_GRID)
				{
					imageW = itemImageW[itemIndex];
					imageLines = imageLineCount[itemIndex];
				}
				// Draw the lines on the menu item.
				for(int i = minLine; i < maxLine; i++)
				{
					String item = itemLines[itemIndex][i];
					int lineX = x;
					int thisLineY = lineY + (lineSpace * i);
					// Shift the lines that sit beside the item image.
					if(i < imageLines)
					{
						// Lines beside the image move right by its width; other lines are centred
						// when HCENTER is set.
						lineX += imageW;
					}
					else if((alignFlags & ALIGN_HCENTER) != 0)
					{
						// The centring shift takes away the 5 pixel inset so the line is centred
						// in the full width w.
						lineX += (w - f.stringWidth(item) >> 1) - 5;
					}
					f.drawString(g, item, lineX, thisLineY, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{			
				// Align the text to the center of the row.
				int itemY = y + (h - fontH >> 1);
	
				// Check if the text label fits within the menu item row; otherwise it is clipped and scrolled.
				int lineW = f.stringWidth(lines[0]);
				// List and header text is a single line, centred vertically in the row.
				boolean shortLine = lineW <= w - 10;
				int curCX = g.getClipX();
				int curCY = g.getClipY();
				int curCW = g.getClipWidth();
				int curCH = g.getClipHeight();
				if(shortLine == false)
				{
					int maxCX = curCX + curCW;
					int maxCY = curCY + curCH;
					// Clip to the text area being scrolled.
					int minClipX = Math.max(curCX, x);
					int minClipY = Math.max(curCY, y);
					// The clip becomes the overlap of the current clip and the text box narrowed
					// by 10, with width and height never below 0.
					g.setClip(minClipX, minClipY, Math.max(minClipX, Math.min(maxCX, x + (w - 10))) - minClipX, Math.max(minClipY, Math.min(maxCY, y + h)) - minClipY);
					if(itemIndex == HEADER_ITEM_NUM)
					{
						// Only the header and the focused item scroll; other long labels stay at
						// their start and are clipped.
						if(headerScrollPos >= 0)
							x -= Math.min(lineW - (headerTextW - 10), headerScrollPos);
					}
					else if(itemIndex == focusIndex && itemScrollPos >= 0)
					{
						x -= Math.min(lineW - (itemTextW[itemIndex] - 10), itemScrollPos);
					}
				}
				// Draw the text.
				f.drawString(g, lines[0], x, itemY, Graphics.TOP | Graphics.LEFT);
				// Restore clip area.
				g.setClip(curCX, curCY, curCW, curCH);
			}		
		}
	}

	// ====== class members ======
	private boolean compact = false;
	
	/**
	 * `ALIGN_HCENTER` and `ALIGN_VCENTER` flags for the items.
	 */
	private int alignFlags;
	private int backColor;
	private int foreColor;
	private int focusColor;

	/**
	 * The number of choices, or of slider levels (`levelNum` + 1), per slot. It stays null until
	 * the first choice or slider setter.
	 */
	int[] choiceCount;
	
	// choice animation
	Animation[] choiceAnims;
	// selected choice or slider level of each item
	int[] choiceIndex;
	
	// choice image
	private Image[][] choiceImages;
	
	private int choiceFontHeight;
	
	// width of the choice image area, or of the slider
	private int[] choiceImageW;
	
	// choice label string
	private String[][] choiceLabels;
	
	// width of the choice label area
	private int[] choiceTextW;
	
	// drives the blinking of items
	private int clock;
	
	/**
	 * `contentH` is the page height of the item area, `contentHeight` the full height of all
	 * items, and `contentW` the width inside the side padding.
	 */
	int contentH;
	int contentHeight;
	int contentW;
	private int contentY;
	/**
	 * Arrow centre positions, relative to the menu's x and y passed to `paint`.
	 */
	private int upArrowX;
	private int upArrowY;
	private int downArrowY;
	/**
	 * The {action, value} pair returned by `update`; the same array is reused for every action.
	 */
	private final int[] tmpRet = new int[2];
	
	// side padding and padding below the header
	int sidePad;
	/**
	 * Used as the gap above and below the items.
	 */
	int vertPad;

	/**
	 * Working marquee state for `scrollText`; callers copy the header or item state in and out.
	 */
	private int textScrollDir;
	private int textScrollPos;
	private int textScrollTimer;
	
	private OutlinedFont headerFont;
	private int headerFontHeight;
	/**
	 * When set, it overrides the header icon's size and is painted over it.
	 */
	Animation headerAnim;
	private Image headerIcon;
	private int headerX;
	private int headerH;
	/**
	 * Both widths include 10 pixels of spacing.
	 */
	int headerIconW;
	int headerTextW;
	/**
	 * `headerAtTop` places the header at the screen top, outside the menu box.
	 */
	boolean hasHeader;
	boolean headerAtTop;
	private boolean headerBelow;
	private int headerAlign;
	private String headerText;
	private String[] headerLines;
	private int headerScrollPos;
	private int headerScrollDir;
	private int headerScrollTimer;

	// Array of bounding boxes to store the layout of the menu items.
	int[] itemBounds;
	private Image[][] itemImages;
	private int[] itemImageW;
	private int[] itemTextW;
	Animation[] itemAnims;
	
	private OutlinedFont itemFont;
	int itemFontHeight;
	private OutlinedFont choiceFont;
	
	// Define keycodes which will cause the menu to exit.
	final int[] keyCodes = new int[2];
	
	private int leftPad;
	/**
	 * `setMode` never stores 8 or 9, since it translates them first.
	 */
	int mode;
	/**
	 * Whole rows per list page, used by `focusItem` to centre the focus.
	 */
	private int pageItems;
	int rowH;
	/**
	 * Leftover scroll time in milliseconds, below one pixel's worth.
	 */
	private int scrollAccum;
	/**
	 * Pixels scrolled from the top of the content; it stays between 0 and `contentHeight` -
	 * `contentH`.
	 */
	private int scrollOffset;
	private int scrollDirection;
	/**
	 * One of the MENUITEM_KEYSTATE values.
	 */
	private int scrollState;
	
	/**
	 * Set by `handleKey` and cleared by `update`; while it is set, key input is ignored.
	 */
	private boolean actionPending;

	int layoutMode;
	/**
	 * `layout` reads `posY` to find how far a top header overlaps the menu.
	 */
	int posX;
	int posY;
	int width, height;
	private int screenW, screenH;
	private int softkeyH;
	
	// blink pattern of each item
	int[][] blinkPhases;
	
	boolean hasBorder;
	/**
	 * A framed menu loses 4 pixels on each side to its frame and uses 1 pixel padding.
	 */
	boolean framed;
	boolean wrapAround;
	
	// These variables keep track of horizontal scrolling.
	private int itemScrollPos;
	private int itemScrollDir;
	private int itemScrollTimer;
	
	/**
	 * A value of 1 blocks changing and selecting the item; any nonzero value selects image 2.
	 */
	int[] itemDisabled;
	private int[] itemIds;
	/**
	 * The lines shown for each slot: one line in a list, wrapped lines in a grid.
	 */
	private String[][] itemLines;
	private int[] imageLineCount;
	/**
	 * The focused slot, or -1 when none is focused.
	 */
	int focusIndex;
	int[] itemType;
	private String[] itemLabels;
	/**
	 * Fixed by `initMenu`; every per-slot array has this length.
	 */
	int itemCount;
}
