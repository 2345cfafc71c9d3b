/*
 * Runs the game's menu screens: title, main menu, pause, game type, options, language, credits,
 * high scores, help, opponent choice and the Bluetooth host, join and error screens. Each screen
 * has an open method that loads shared images, picks a text table and fills up to 16 item slots
 * held in parallel arrays, plus draw and update methods called every frame. Each update slides
 * items toward their targets, reads touch or keypad input, and once every item has slid off to the
 * left it sets game.pendingState to the next screen. attach must run before any other method,
 * since every method works through the objects it caches.
 */
import java.io.IOException;

import javax.bluetooth.UUID;

final class MenuScreen
{

    {
        // Per-screen text-line ids, each handed to logic.drawText and logic.textWidth, paired by
        // position with icon numbers that loadIcons turns into file names. The length of a text
        // table sets how many button slots layoutItems creates.
        joinTexts = (new int [] {
            0, 0, 0, 0
        });
        joinIcons = (new int [] {
            1, 1, 1, 1
        });
        pauseTexts = (new int [] {
            137, 16
        });
        pauseIcons = (new int [] {
            1, 2
        });
        gameTypeTexts = (new int [] {
            79, 80, 13, 12
        });
        gameTypeIcons = (new int [] {
            1, 2, 3, 2
        });
        bluetoothTexts = (new int [] {
            4, 139, 42
        });
        bluetoothIcons = (new int [] {
            1, 2, 11
        });
        hostTexts = (new int [] {
            66
        });
        opponentLeftTexts = (new int [] {
            54
        });
        hostIcons = (new int [] {
            1
        });
        languageTexts = (new int [] {
            115, 116, 117, 118, 119
        });
        languageIcons = (new int [] {
            1, 2, 3, 4, 5
        });
        optionTexts = (new int [] {
            34, 133, 20, 22, 24
        });
        optionIcons = (new int [] {
            7, 3, 8, 9, 10, 11
        });
        // Value labels drawn beside option items of type 12; updateOptions rewrites entries 0, 1
        // and 4 on every frame, while entries 2 and 3 sit under the volume bars, which draw no
        // text.
        optionValueTexts = (new int [] {
            17, 129, 0, 0, 25, 110
        });
        creditsTexts = (new int [] {
            111, 134, 112, 135, 113, 136, 114, 134
        });
        highScoreTexts = (new int [] {
            0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff
        });
        help1Texts = (new int [] {
            140, 141, 142, 143, 144, 145
        });
        help2Texts = (new int [] {
            0x7fff
        });
        help3Texts = (new int [] {
            0x7fff
        });
        bluetoothErrorTexts = (new int [] {
            0x7fff
        });
        // One portrait per opponent; openOpponent loads them as c1 to c8.
        characterImages = (new int [8]);
        // Every item array has 16 entries and every item loop runs to 16, so a screen holds at
        // most 16 items.
        itemIcons = (new int [16]);
        itemTypes = (new int [16]);
        itemCounts = (new int [16]);
        itemX = (new int [16]);
        itemFonts = (new int [16]);
        itemTargetX = (new int [16]);
        itemY = (new int [16]);
        // Falling banana sprites: x and y are fixed point with 8 fractional bits and are drawn
        // shifted right by 8.
        bubbleX = (new int [8]);
        bubbleY = (new int [8]);
        bubbleSpeed = (new int [8]);
        bubblePhase = (new int [8]);
    }

    /**
     * A value of -1 in an image field means the image is not loaded; loadButtons tests button1 for
     * this to decide whether to load.
     */
    MenuScreen()
    {
        tableIndex = 0;
        level = 2;
        menuBack = -1;
        button1 = -1;
        button2 = -1;
        button3 = -1;
        button4 = -1;
        button6 = -1;
        button6Hi = -1;
        backdrop = -1;
        backdropHalf = -1;
        hilite = -1;
        // mainMenuTexts is only set here, and mainMenuIcons is assigned again over its field
        // initialiser with the same values.
        mainMenuTexts = (new int [] {
            4, 14, 110, 104, 15
        });
        mainMenuIcons = (new int [] {
            1, 4, 5, 11, 6
        });
    }

    /**
     * Starts a frame, centres the menu backdrop, then draws the eight bananas on top. It is the
     * first call in every screen's draw method.
     */
    private void drawBackground()
    {
        logic.beginFrame();
        logic.drawImage(menuBack, logic.screenWidth() - logic.imageWidth(menuBack) >> 1, logic.screenHeight() - logic.imageHeight(menuBack) >> 1);
        // The banana sprite is reloaded whenever logic.imageState reports 0 for its handle, which
        // happens after openOpponent sets the handle to 0.
        if(logic.imageState(banana) == 0)
            if(logic.screenWidth() <= 320)
                banana = logic.loadImage("banana", 1);
            else
                banana = logic.loadImage("bananabig", 1);
        for(int i = 0; i < 8; i++)
            logic.drawImage(banana, bubbleX[i] >> 8, bubbleY[i] >> 8);

    }

    /**
     * Caches the shared game, logic, Bluetooth, sound and text objects that every other method
     * uses. savedSelection is indexed by game.currentState, so state numbers must stay below 20.
     */
    final void attach(MMPoolMIDlet midletObj)
    {
        midlet = midletObj;
        game = MMPoolMIDlet.game;
        logic = MMPoolMIDlet.logic;
        bluetooth = MMPoolMIDlet.bluetooth;
        sound = MMPoolMIDlet.sound;
        texts = MMPoolMIDlet.texts;
        savedSelection = new int[20];
    }

    /**
     * The title runs through numbered screens; screenTimer counts frames down from 500 on each
     * one.
     */
    final void openTitle()
    {
        screen = 0;
        loadTitleImage();
        screenTimer = 500;
    }

    /**
     * Screen 0 and screen 1 each load one image, with the size variant picked from screen width
     * and height. Screens from 2 on load nothing, and drawTitle then draws only the fill.
     */
    private void loadTitleImage()
    {
        switch(screen)
        {
        case 0:
            titleImage = logic.loadImage("cm", 0);
            break;

        case 1:
            if(logic.screenWidth() <= 320)
            {
                if(logic.screenHeight() > 240)
                    titleImage = logic.loadImage("title", 0);
                else
                    titleImage = logic.loadImage("title240", 0);
                break;
            }
            titleImage = logic.loadImage("titlebig", 0);
            break;
        }
    }

    final void drawTitle()
    {
        int colour;
        // Screen 0 is filled with -1 (all bits set) and later screens with 0xff000000.
        if(screen == 0)
            colour = -1;
        else
            colour = 0xff000000;
        logic.fillRect(0, 0, logic.screenWidth(), logic.screenHeight(), colour);
        if(screen < 2)
            logic.drawImage(titleImage, logic.screenWidth() - logic.imageWidth(titleImage) >> 1, logic.screenHeight() - logic.imageHeight(titleImage) >> 1);
    }

    /**
     * Moves to the next screen when the timer runs out, or on input once 20 frames have passed.
     * From 500, the timer reaches 479 after 21 calls, and only then can a press skip ahead.
     */
    final void updateTitle()
    {
        screenTimer--;
        if(screenTimer < 0 || screenTimer < 480 && logic.inputState() == 1)
        {
            screenTimer = 500;
            screen++;
            loadTitleImage();
            // Once past screen 1 the title hands over to state 7.
            if(screen > 1)
                game.pendingState = 7;
        }
    }

    /**
     * Creates one button slot per entry of itemTexts, in slot order and centred vertically around
     * mid-screen, and sets the x each slot slides to. itemTexts must be set, the slots cleared by
     * resetItems, and the button images loaded, because widths and heights are read here.
     */
    private void layoutItems(int itemType)
    {
        selected = -1;
        GameLogic.activeItem = -1;
        button1W = logic.imageWidth(button1);
        button1H = logic.imageHeight(button1);
        button2W = logic.imageWidth(button2);
        button2H = logic.imageHeight(button2);
        button3W = logic.imageWidth(button3);
        button3H = logic.imageHeight(button3);
        button4W = logic.imageWidth(button4);
        button4H = logic.imageHeight(button4);
        // initBubbles does its work only on the first call, so later layouts keep the bananas
        // where they are.
        initBubbles();
        int offset;
        // Type 5 (text lines) uses 1.5 font heights of spacing, and type 9 (device rows) uses two.
        // Any other type uses the button height plus 8, minus 5 on screens 320 wide or less.
        switch(itemType)
        {
        case 5:
            offset = GameLogic.fontHeight(1) * 3 / 2;
            break;

        case 9:
            offset = GameLogic.fontHeight(1) << 1;
            break;

        default:
            offset = button1H + 8;
            if(logic.screenWidth() <= 320)
                offset = button1H + 8 - 5;
            break;
        }
        // Centres the block on the screen. With a height of 320, five items and an offset of 48,
        // startY = 160 − 2×48 = 64, so the items sit at 64, 112, 160, 208 and 256.
        int startY = (logic.screenHeight() >> 1) - (itemTexts.length >> 1) * offset;
        for(int i = 0; i < itemTexts.length; i++)
        {
            int index = nextFreeSlot();
            itemY[index] = startY;
            itemTypes[index] = 1;
            itemFonts[index] = 1;
            startY += offset;
        }

        // Centres the text panel, so the icon at itemX sits to its left: (screenWidth − button2W)
        // >> 1.
        int targetX = logic.screenWidth() - button2W >> 1;
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] >= 11)
                targetX = logic.screenWidth() - button3W >> 1;

        // itemCount counts the focusable slots, and the keypad focus in handleInput wraps inside
        // it.
        itemCount = 0;
        // For plain, info and device screens, slot 0 takes that type and all slots target the
        // screen centre.
        if(itemType == 7 || itemType == 9 || itemType == 8)
        {
            itemTypes[0] = itemType;
            targetX = logic.screenWidth() >> 1;
        }
        for(int i = 0; i < 16; i++)
            switch(itemTypes[i])
            {
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
                itemTargetX[i] = targetX;
                itemCount++;
                break;
            }

    }

    /**
     * Advances the bananas, starts the exit slide when a selection calls for it, and then moves
     * every slot toward its target. updateJoin passes false, so picking a device row does not
     * slide the screen out.
     */
    private void moveItems(boolean enabled)
    {
        for(int i = 0; i < 8; i++)
        {
            bubbleY[i] += bubbleSpeed[i];
            // A banana that falls below the bottom wraps back by one screen height in fixed point.
            if(bubbleY[i] > logic.screenHeight() << 8)
                bubbleY[i] -= logic.screenHeight() << 8;
        }

        for(int i = 0; i < 16; i++)
        {
            // Back (2) and more (3) always start the slide-out, while buttons (1) and device rows
            // (9) do so only when enabled. Selections of other types, such as the option values 11
            // and 12, leave the screen in place.
            if(selected != -1)
                switch(itemTypes[selected])
                {
                case 1:
                case 9:
                    if(!enabled)
                        continue;
                    // fall through

                case 2:
                case 3:
                    slideOut();
                    break;
                }
        }

        // After a touch selection slideOut sets 10 frames of delay, and during them nothing moves,
        // so the highlight stays visible.
        if(slideTimer > 0)
        {
            slideTimer--;
            return;
        }
        for(int i = 0; i < 16; i++)
        {
            // lower items move faster, up to a limit
            int velocity = i + 3;
            if(velocity > 8)
                velocity = 8;
            itemX[i] = GameLogic.approach(itemTargetX[i], itemX[i], velocity);
            // Text lines copy slot 0's x, so a block of text moves as one piece.
            if(itemTypes[i] == 5)
                itemX[i] = itemX[0];
        }

    }

    /**
     * Lays the credit lines out as text rows, turns them from buttons into centred type-5 lines,
     * and adds a back button below them.
     */
    final void openCredits()
    {
        loadButtons();
        itemTexts = creditsTexts;
        resetItems();
        measureBackdrop();
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = logic.screenWidth() >> 1;
                // On screens narrower than 400, every odd line (the second of each pair) uses the
                // smaller font 0.
                if((i & 1) == 1 && logic.screenWidth() < 400)
                    itemFonts[i] = 0;
            }

        game.loadTextBox();
        addItems(true, false);
    }

    final void drawCredits()
    {
        drawBackground();
        drawItems();
    }

    /**
     * Any selection slides the credits off, and once they are off screen control goes back to
     * state 1.
     */
    final void updateCredits()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            game.pendingState = 1;
    }

    /**
     * Works like openCredits, but odd lines always use font 0 here, whatever the screen width.
     */
    final void openHighScores()
    {
        loadButtons();
        itemTexts = highScoreTexts;
        resetItems();
        measureBackdrop();
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = logic.screenWidth() >> 1;
                if((i & 1) == 1)
                    itemFonts[i] = 0;
            }

        game.loadTextBox();
        addItems(true, false);
    }

    final void drawHighScores()
    {
        drawBackground();
        drawItems();
        // Player entries with a negative score are skipped. Names and scores are centred on slot
        // 0's x, so they move with the sliding text block.
        for(int i = 0; i < game.playerScores.length; i++)
            if(game.playerScores[i] >= 0)
            {
                logic.drawString(game.playerNames[i], itemX[0] - (logic.stringWidth(game.playerNames[i], 1) >> 1), itemY[i << 1], 0xffffffff, 0, 1);
                logic.drawString(game.playerScores[i] + "", itemX[0] - (logic.stringWidth(game.playerScores[i] + "", 1) >> 1), itemY[(i << 1) + 1], 0xffffffff, 0, 1);
            }

    }

    final void updateHighScores()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            game.pendingState = 12;
    }

    /**
     * The pause screen adds no back button, so one of its two buttons must be chosen.
     */
    final void openPause()
    {
        loadButtons();
        itemTexts = pauseTexts;
        loadIcons(pauseIcons);
        resetItems();
        layoutItems(1);
        game.loadTextBox();
    }

    final void updatePause()
    {
        moveItems(true);
        handleInput();
        // Button 0 resumes the game; any other selection sends a quit and goes back to state 1.
        if(isSettled())
            switch(selected)
            {
            case 0:
                game.paused = false;
                break;

            default:
                PoolGame.sendQuit();
                game.pendingState = 1;
                break;
            }
    }

    final void drawPause()
    {
        drawBackground();
        drawItems();
    }

    /**
     * Entering the main menu resets Bluetooth to state 2, clears the pause flag and saves
     * settings.
     */
    final void openMainMenu()
    {
        loadButtons();
        itemTexts = mainMenuTexts;
        loadIcons(mainMenuIcons);
        resetItems();
        layoutItems(1);
        game.loadTextBox();
        game.saveSettings();
        bluetooth.state = 2;
        game.paused = false;
        game.saveSettings();
    }

    final void drawMainMenu()
    {
        drawBackground();
        drawItems();
    }

    final void updateMainMenu()
    {
        moveItems(true);
        handleInput();
        // Each of the five buttons maps to one next state. The main menu has no back button, so
        // every selection matches a case.
        if(isSettled())
            switch(selected)
            {
            case 0:
                game.pendingState = 9;
                break;

            case 1:
                game.pendingState = 2;
                break;

            case 2:
                game.pendingState = 11;
                break;

            case 3:
                game.pendingState = 15;
                break;

            case 4:
                game.pendingState = 10;
                break;
            }
    }

    final void openGameType()
    {
        loadButtons();
        itemTexts = gameTypeTexts;
        loadIcons(gameTypeIcons);
        resetItems();
        layoutItems(1);
        game.loadTextBox();
        addItems(true, false);
    }

    final void drawGameType()
    {
        drawBackground();
        drawItems();
    }

    final void updateGameType()
    {
        moveItems(true);
        handleInput();
        // The four texts take slots 0 to 3, and addItems puts back in slot 4, so back matches no
        // case here and is handled after the switch.
        if(isSettled())
            switch(selected)
            {
            case 0:
                game.pendingState = 8;
                PoolGame.opponentType = 0;
                break;

            case 1:
                game.pendingState = 6;
                PoolGame.opponentType = 1;
                break;

            case 2:
                game.pendingState = 6;
                PoolGame.opponentType = 3;
                break;

            case 3:
                game.pendingState = 12;
                PoolGame.opponentType = 2;
                break;
            }
        // Choosing back returns to state 1.
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
            game.pendingState = 1;
    }

    final void openBluetooth()
    {
        loadButtons();
        itemTexts = bluetoothTexts;
        loadIcons(bluetoothIcons);
        resetItems();
        layoutItems(1);
        game.loadTextBox();
        addItems(true, false);
    }

    final void drawBluetooth()
    {
        drawBackground();
        drawItems();
    }

    /**
     * Host (0) and join (1) set the opponent type to 2 before changing state. The back button, in
     * slot 3, is handled after the switch and goes to state 9.
     */
    final void updateBluetooth()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            switch(selected)
            {
            case 0:
                game.pendingState = 13;
                PoolGame.opponentType = 2;
                break;

            case 1:
                game.pendingState = 14;
                PoolGame.opponentType = 2;
                break;

            case 2:
                game.pendingState = 5;
                break;
            }
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
            game.pendingState = 9;
    }

    /**
     * Shows one plain button with a back button and puts the Bluetooth object into server mode.
     * Leaving the screen takes it out again.
     */
    final void openHost()
    {
        loadButtons();
        itemTexts = hostTexts;
        loadIcons(hostIcons);
        resetItems();
        layoutItems(7);
        itemTypes[0] = 7;
        measureButtons();
        game.loadTextBox();
        addItems(true, false);
        bluetooth.serverMode = true;
    }

    final void drawHost()
    {
        drawBackground();
        drawItems();
        // The Bluetooth status line is drawn at a fixed position near the top-left while hosting.
        if(bluetooth.statusText != null)
            logic.drawString(bluetooth.statusText, 1, 30, 0xffffffff, 0, 0);
    }

    final void updateHost()
    {
        moveItems(true);
        handleInput();
        // Backing out clears server mode and closes the notifier before going to state 12. An
        // IOException from close is only printed, so the state change still happens.
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
        {
            game.pendingState = 12;
            try
            {
                bluetooth.serverMode = false;
                bluetooth.serverNotifier.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            System.out.println("Server stopped");
        }
        // Once game.mergeScores reports true, the game starts in state 6, with the local name as
        // player 0 and the remote name as player 1.
        if(game.mergeScores())
        {
            game.pendingState = 6;
            PoolGame.playerLabels[0] = bluetooth.localName;
            PoolGame.playerLabels[1] = bluetooth.remoteName;
        }
        // A Bluetooth error sets state 18 and is checked last, so it overrides the states set
        // above in the same frame.
        if(bluetooth.error)
            game.pendingState = 18;
    }

    /**
     * Shows one plain text button with only a more button (type 3) at the bottom-left. Any
     * selection leads back to state 1.
     */
    final void openOpponentLeft()
    {
        loadButtons();
        itemTexts = opponentLeftTexts;
        resetItems();
        layoutItems(7);
        itemTypes[0] = 7;
        measureButtons();
        game.loadTextBox();
        addItems(false, true);
    }

    final void drawOpponentLeft()
    {
        drawBackground();
        drawItems();
    }

    final void updateOpponentLeft()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            game.pendingState = 1;
    }

    /**
     * Builds four device rows (joinTexts has four entries), a back button in slot 4 and an info
     * box in slot 5 at y 30. It then switches Bluetooth to client mode and starts the opponent
     * index at the unlock count.
     */
    final void openJoin()
    {
        loadButtons();
        itemTexts = joinTexts;
        loadIcons(joinIcons);
        resetItems();
        layoutItems(9);
        // layoutItems gave only slot 0 type 9, so slots 1 to 3 are turned into device rows here as
        // well.
        for(int i = 1; i < itemTexts.length; i++)
            itemTypes[i] = 9;

        measureButtons();
        game.loadTextBox();
        addItems(true, false);
        String infoText = texts.getLine(40);
        int index = nextFreeSlot();
        itemY[index] = 30;
        label = infoText;
        itemTargetX[index] = logic.screenWidth() >> 1;
        itemTypes[index] = 8;
        bluetooth.clientMode = true;
        character = game.unlockCount;
    }

    final void drawJoin()
    {
        drawBackground();
        drawItems();
        if(bluetooth.detailText != null)
            logic.drawString(bluetooth.detailText, 1, 30, 0xffffffff, 0, 0);
    }

    /**
     * Device rows do not slide the screen out, since moveItems gets false, so this screen stays up
     * while connecting. Only back leads to isSettled, which goes to state 12.
     */
    final void updateJoin()
    {
        moveItems(false);
        handleInput();
        if(isSettled())
            game.pendingState = 12;
        // A selected slot with a device name starts the service search when Bluetooth is in state
        // 0. A slot with no name, back included, goes to state 12.
        if(selected != -1)
            if(bluetooth.deviceNames[selected] != null)
            {
                connecting = false;
                // look for the game service on the chosen device
                if(bluetooth.state == 0)
                {
                    // The search looks only for the game's service UUID on the chosen device, with
                    // the Bluetooth object as the listener.
                    UUID uuid = new UUID(bluetooth.serviceUuid, false);
                    UUID uuids[] = {
                        uuid
                    };
                    try
                    {
                        bluetooth.detailText = "Finding Service on " + bluetooth.deviceNames[selected];
                        bluetooth.searchId = bluetooth.agent.searchServices(null, uuids, bluetooth.devices[selected], bluetooth);
                    }
                    catch(Exception e)
                    {
                        System.out.println("Device Discovered Error: " + e);
                        bluetooth.error = true;
                    }
                }
                label = texts.getLine(66);
                PoolGame.playerLabels[0] = bluetooth.deviceNames[selected];
            } else
            {
                game.pendingState = 12;
            }
        // In Bluetooth state 1, the first frame stores the high score and sends scores, then sets
        // connecting. Later frames wait for game.receiveScores to report true and then start the
        // game in state 6.
        if(bluetooth.state == 1)
            if(!connecting)
            {
                game.insertHighScore();
                game.sendScores();
                connecting = true;
            } else
            if(game.receiveScores())
            {
                game.pendingState = 6;
                connecting = false;
                PoolGame.playerLabels[1] = bluetooth.localName;
                connecting = false;
            }
        if(bluetooth.error)
            game.pendingState = 18;
    }

    /**
     * addItems runs before the item types are overwritten, so back lands in slot 5. Slots 0, 1 and
     * 4 become value cyclers (12), and slots 2 and 3 become volume bars (11).
     */
    final void openOptions()
    {
        loadButtons();
        itemTexts = optionTexts;
        valueTexts = optionValueTexts;
        loadIcons(optionIcons);
        resetItems();
        layoutItems(1);
        addItems(true, false);
        itemTypes[0] = 12;
        itemTypes[1] = 12;
        itemTypes[2] = 11;
        itemTypes[3] = 11;
        itemTypes[4] = 12;
        game.loadTextBox();
    }

    final void drawOptions()
    {
        drawBackground();
        drawItems();
    }

    final void updateOptions()
    {
        // Each frame the labels and bar lengths are refreshed from the current settings. Game
        // modes 0 to 2 show texts 17 to 19, tables 0 to 3 show texts 129 to 132, and the aim guide
        // shows text 97 when off (0) and 96 when on.
        int difference = 1;
        optionValueTexts[0] = PoolGame.gameMode + 17;
        optionValueTexts[1] = tableIndex + 129;
        optionValueTexts[4] = 96;
        if(aimGuide == 0)
            optionValueTexts[4] = 97;
        itemCounts[2] = sound.effectVolume;
        itemCounts[3] = sound.musicVolume;
        moveItems(true);
        handleInput();
        // On keypad, lastSelected is cleared each frame, so every frame in which left or right is
        // reported applies another step. On touch, lastSelected is kept, so a held touch applies
        // one step only.
        if(!midlet.touchScreen)
            lastSelected = -1;
        int padInput;
        // Key state 1 steps down and 2 steps up. On touch the step is always +1, and values wrap
        // instead.
        if(!midlet.touchScreen)
        {
            if((padInput = logic.keyState()) == 1)
                difference = -1;
            if(padInput == 2)
                difference = 1;
        }
        if(selected != lastSelected)
        {
            lastSelected = selected;
            switch(selected)
            {
            case 0:
                // Game mode wraps within 0..2 and the table index within 0..3, in both directions.
                PoolGame.gameMode += difference;
                if(PoolGame.gameMode >= 3)
                    PoolGame.gameMode = 0;
                if(PoolGame.gameMode < 0)
                    PoolGame.gameMode = 2;
                break;

            case 1:
                tableIndex += difference;
                if(tableIndex >= 4)
                    tableIndex = 0;
                if(tableIndex < 0)
                    tableIndex = 3;
                break;

            case 2:
                // Effect volume moves in steps of 10 between 0 and 100. On touch, passing 100
                // wraps to 0, so 100 + 10 gives 0; on keypad it stays at 100.
                sound.effectVolume += difference * 10;
                if(sound.effectVolume > 100)
                {
                    sound.effectVolume = 100;
                    if(midlet.touchScreen)
                        sound.effectVolume = 0;
                }
                if(sound.effectVolume < 0)
                    sound.effectVolume = 0;
                break;

            case 3:
                sound.musicVolume += difference * 10;
                // applyMusicVolume is called only when the value really changed. Pushing past
                // either limit on keypad leaves changed false, while the touch wrap from 100 to 0
                // counts as a change.
                boolean changed = true;
                if(sound.musicVolume > 100)
                {
                    sound.musicVolume = 100;
                    changed = false;
                    if(midlet.touchScreen)
                    {
                        sound.musicVolume = 0;
                        changed = true;
                    }
                }
                if(sound.musicVolume < 0)
                {
                    sound.musicVolume = 0;
                    changed = false;
                }
                if(changed)
                    sound.applyMusicVolume();
                break;

            case 4:
                aimGuide ^= 1;
                break;
            }
        }
        // Back (slot 5) matches no case in the switch and returns to state 1 once the items are
        // off screen.
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
            game.pendingState = 1;
    }

    /**
     * True only when every slot, free ones included, has moved far enough left. With a screen
     * width of 240, button1W of 40 and button2W of 100, each itemX must be −200 or less, and
     * slideOut targets −480.
     */
    private boolean isSettled()
    {
        for(int i = 0; i < 16; i++)
        {
            int offset = itemX[i] + button1W + button2W;
            if(offset > -(logic.screenWidth() >> 2))
                return false;
        }

        return true;
    }

    /**
     * The language screen adds no back button, so a language has to be picked.
     */
    final void openLanguage()
    {
        loadButtons();
        itemTexts = languageTexts;
        loadIcons(languageIcons);
        resetItems();
        layoutItems(1);
        game.loadTextBox();
    }

    final void loadLanguageTexts()
    {
        texts.loadText();
    }

    final void drawLanguage()
    {
        drawBackground();
        drawItems();
    }

    final void updateLanguage()
    {
        moveItems(true);
        handleInput();
        // The chosen slot index becomes the language number, for example 0 for the first entry,
        // and is stored as a byte.
        if(isSettled())
        {
            language = (byte)selected;
            game.pendingState = 1;
        }
    }

    public final String getCharacterName()
    {
        return texts.getLine(121 + character);
    }

    public final void unlockNextOpponent()
    {
        game.unlockCount++;
        game.saveSettings();
    }

    /**
     * Draws each slot according to its type, centred on itemX and itemY. Type 6 draws nothing
     * here; drawOpponent draws it.
     */
    private void drawItems()
    {
        boolean backdropDrawn = false;
        for(int i = 0; i < 16; i++)
        {
            int yPos = itemY[i];
            int font = itemFonts[i];
            switch(itemTypes[i])
            {
            case 1:
            case 4:
            case 11:
            case 12:
                // Option items first draw the wide button3 panel to the right of the icon, 4
                // pixels to the left so it tucks under. Then comes the bar or the value text.
                if(itemTypes[i] >= 11)
                {
                    logic.drawImage(button3, (itemX[i] + (button1W >> 1)) - 4, yPos - (button2H >> 1));
                    switch(itemTypes[i])
                    {
                    case 11:
                        int buttonX = itemX[i] + (button1W >> 1);
                        // One bar segment is drawn for each 10 units of volume. At 70 the loop
                        // runs for j = 0, 10, …, 60, which gives 7 segments, side by side.
                        for(int j = 0; j < itemCounts[i]; j += 10)
                        {
                            logic.drawImage(button4, buttonX, yPos - (button2H >> 1) + (button3H - button4H >> 1));
                            buttonX += button4W;
                        }

                        break;

                    case 12:
                        int textX = itemX[i] + (button1W >> 1) + (button3W >> 1);
                        textX -= logic.textWidth(valueTexts[i], 0) >> 1;
                        logic.drawText(valueTexts[i], textX, (yPos + (button3H - GameLogic.fontHeight(0) >> 1)), -1, 0, 0);
                        break;
                    }
                }
                // The icon frame is centred on itemX, and the text panel button2 starts at its
                // right edge with the label centred on that panel.
                logic.drawImage(button1, itemX[i] - (button1W >> 1), yPos - (button1H >> 1));
                logic.drawImage(itemIcons[i], itemX[i] - (logic.imageWidth(itemIcons[i]) >> 1), yPos - (logic.imageHeight(itemIcons[i]) >> 1));
                logic.drawImage(button2, itemX[i] + (button1W >> 1), yPos - (button2H >> 1));
                int textX = itemX[i] + (button1W >> 1) + (button2W >> 1);
                textX -= logic.textWidth(itemTexts[i], font) >> 1;
                logic.drawText(itemTexts[i], textX, yPos - (GameLogic.fontHeight(font) >> 1), -1, 0, font);
                // The focus highlight is always shown on keypad. On touch it shows only during the
                // slide-out (phase 1), marking the tapped button.
                if(focus == i && (!midlet.touchScreen || midlet.touchScreen && phase == 1))
                    logic.drawImage(hilite, (itemX[i] - (button1W >> 1)) - 2, yPos - (logic.imageHeight(hilite) >> 1));
                break;

            case 2:
                int btnX = itemX[i];
                int btnY = yPos;
                game.drawTextBox(texts.getLine(3), btnX, btnY, 1);
                int btnTextX = btnX - (logic.textWidth(3, 1) >> 1);
                logic.drawText(3, btnTextX, (btnY - (GameLogic.fontHeight(1) >> 1)), -1, 0, 1);
                break;

            case 3:
                int nameButX = itemX[i];
                int nameButY = yPos;
                game.drawTextBox(texts.getLine(146), nameButX, nameButY, 1);
                int nameButTextX = nameButX - (logic.textWidth(146, 1) >> 1);
                logic.drawText(146, nameButTextX, (nameButY - (GameLogic.fontHeight(1) >> 1)), -1, 0, 1);
                break;

            case 5:
                // The backdrop is drawn once, at the first text line's x, and vertically centred
                // on the screen. Later lines draw only their text over it.
                if(!backdropDrawn)
                {
                    int backdropX = itemX[i] - (backdropW >> 1);
                    logic.drawImage(backdrop, backdropX, logic.screenHeight() - backdropH >> 1);
                    backdropDrawn = true;
                }
                int lineX = itemX[i];
                int lineY = yPos;
                lineX -= logic.textWidth(itemTexts[i], font) >> 1;
                logic.drawText(itemTexts[i], lineX, lineY - (GameLogic.fontHeight(font) >> 1), -1, 0, font);
                break;

            case 7:
                int plainButtonX = itemX[i];
                int plainButtonY = yPos;
                logic.drawImage(button6, plainButtonX - (button6W >> 1), plainButtonY - (button6H >> 1));
                int plainTextX = plainButtonX - (logic.textWidth(itemTexts[i], font) >> 1);
                logic.drawText(itemTexts[i], plainTextX, plainButtonY - (GameLogic.fontHeight(font) >> 1), -1, 0, font);
                break;

            case 8:
                int infoX = itemX[i];
                int infoY = yPos;
                // The info box is always drawn at y 30, and its text is placed from the slot's
                // itemY.
                game.drawTextBox(label, infoX, 30, 1);
                int infoTextX = infoX - (logic.stringWidth(label, 1) >> 1);
                logic.drawString(label, infoTextX, infoY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                break;

            case 9:
                int deviceX = itemX[i];
                int deviceY = yPos;
                logic.drawImage(button6, deviceX - (button6W >> 1), deviceY - (button6H >> 1));
                // Device rows show the name from the Bluetooth list at the same index as the slot,
                // or an empty button if there is none.
                if(bluetooth.deviceNames[i] != null)
                {
                    int deviceTextX = deviceX - (logic.stringWidth(bluetooth.deviceNames[i], 0) >> 1);
                    logic.drawString(bluetooth.deviceNames[i], deviceTextX, deviceY - (GameLogic.fontHeight(0) >> 1), -1, 0, 0);
                }
                if(!midlet.touchScreen && focus == i)
                    logic.drawImage(button6Hi, itemX[i] - (button6HiW >> 1), deviceY - (logic.imageHeight(button6Hi) >> 1));
                break;

            case 13:
                int lArrowY = logic.screenHeight() >> 1;
                int lArrowImg = arrowL;
                // After an arrow press, updateOpponent sets the timer to 2, so the lit arrow is
                // shown for two drawn frames.
                if(arrowLTimer > 0)
                {
                    arrowLTimer--;
                    lArrowImg = arrowLHi;
                }
                logic.drawImage(lArrowImg, itemX[i] - (logic.imageWidth(arrowL) >> 1), lArrowY - (logic.imageHeight(arrowL) >> 1));
                break;

            case 14:
                int rArrowY = logic.screenHeight() >> 1;
                int rArrowImg = arrowR;
                if(arrowRTimer > 0)
                {
                    arrowRTimer--;
                    rArrowImg = arrowRHi;
                }
                logic.drawImage(rArrowImg, itemX[i] - (logic.imageWidth(arrowR) >> 1), rArrowY - (logic.imageHeight(arrowR) >> 1));
                break;

            case 10:
                int charY = yPos;
                if(logic.screenWidth() == 320)
                    charY += 16;
                logic.drawImage(characterImages[character], itemX[i] - (logic.imageHeight(characterImages[character]) >> 1), charY - (logic.imageHeight(characterImages[character]) >> 1));
                logic.drawImage(backButton, itemX[i] - (logic.imageWidth(backButton) >> 1), charY - (logic.imageHeight(backButton) >> 1));
                // Locked opponents, those with an index above game.unlockCount, get a cross over
                // the portrait.
                if(game.unlockCount < character)
                    logic.drawImage(cross, itemX[i] - (logic.imageHeight(cross) >> 1), charY - (logic.imageHeight(cross) >> 1));
                int charNameX = itemX[i];
                int charNameY = logic.screenHeight() >> 1;
                // On screens exactly 320 wide the name box moves down to three quarters of the
                // height, and drawOpponent skips the description panel there.
                if(logic.screenWidth() == 320)
                    charNameY = logic.screenHeight() * 3 / 4;
                game.drawTextBox(texts.getLine(121 + character), charNameX, charNameY, 1);
                int charNameTextX = charNameX - (logic.textWidth(121 + character, 1) >> 1);
                logic.drawText(121 + character, charNameTextX, charNameY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                break;
            }
        }

    }

    /**
     * Turns touch or keypad input into focus and selected for the current screen. Once the
     * slide-out has begun (phase 1) input is ignored, so the chosen item cannot change.
     */
    private void handleInput()
    {
        if(phase == 1)
            return;
        if(midlet.touchScreen)
        {
            // Value and arrow items (type 11 and above) are selected only while the pointer is on
            // them, so each new tap counts as a fresh change.
            if(selected != -1 && itemTypes[selected] >= 11)
                selected = -1;
            int x = logic.pointerX;
            int y = logic.pointerY;
            // no pointer position available
            if(x == -32768 && y == -32768)
                return;
            // Hit-tests slots in order, and the first whose box strictly contains the pointer
            // wins. A button of width 40 at itemX 100 takes x from 81 to 119. Only the icon frame
            // counts for buttons, not the text panel.
            for(int i = 0; i < 16;)
            {
                int width;
                int height;
                switch(itemTypes[i])
                {
                case 1:
                case 11:
                case 12:
                    width = button1W;
                    height = button1H;
                    break;

                case 2:
                    width = logic.stringWidth(texts.getLine(3), 1);
                    height = GameLogic.fontHeight(1);
                    break;

                case 3:
                    width = logic.stringWidth(texts.getLine(146), 1);
                    height = GameLogic.fontHeight(1);
                    break;

                case 10:
                    width = logic.imageHeight(characterImages[0]);
                    height = logic.imageHeight(characterImages[0]);
                    break;

                case 13:
                case 14:
                    width = logic.imageWidth(arrowL);
                    height = logic.imageHeight(arrowL);
                    break;

                // Types with no hit box, such as text lines and device rows, cannot be tapped.
                default:
                    i++;
                    continue;
                }
                int xLow = itemX[i] - (width >> 1);
                int xHigh = xLow + width;
                int yLow = itemY[i] - (height >> 1);
                int yHigh = yLow + height;
                if(x > xLow && x < xHigh && y > yLow && y < yHigh)
                {
                    selected = i;
                    focus = i;
                    sound.playEffect(6);
                    // Returning here skips the savedSelection update below, so on touch focus is
                    // saved only on frames without a hit.
                    return;
                }
                i++;
            }

        } else
        {
            int padState;
            // Keys 16 and 32 move the focus up and down, wrapping within itemCount, so going up
            // from slot 0 lands on the last counted slot. Key 64 selects the focused slot.
            if((padState = logic.keyState()) == 16)
            {
                sound.playEffect(5);
                focus--;
                if(focus < 0)
                    focus = itemCount - 1;
            }
            if(padState == 32)
            {
                sound.playEffect(5);
                focus++;
                if(focus >= itemCount)
                    focus = 0;
            }
            if(padState == 64)
            {
                sound.playEffect(6);
                selected = focus;
            }
            // Left or right (1 or 2) on an option item select it, which updateOptions applies as a
            // step.
            if(itemTypes[focus] >= 11 && (padState == 1 || padState == 2))
            {
                sound.playEffect(5);
                selected = focus;
            }
            // A frame with no key clears the selection, so keypad selections last one frame unless
            // the slide-out has begun.
            if(padState == 0)
                selected = -1;
            // Keys 256 and 128 select back and more directly, but only if the screen has that
            // button, since findItemIndex would otherwise return slot 0.
            if(padState == 256)
            {
                for(int i = 0; i < 16; i++)
                    if(itemTypes[i] == 2)
                    {
                        selected = findItemIndex(2);
                        sound.playEffect(6);
                    }

            }
            if(padState == 128)
            {
                for(int i = 0; i < 16; i++)
                    if(itemTypes[i] == 3)
                    {
                        selected = findItemIndex(3);
                        sound.playEffect(6);
                    }

            }
        }
        // Stores focus for this state so that resetItems can restore it when the screen is opened
        // again.
        savedSelection[game.currentState] = focus;
    }

    /**
     * Icon numbers below 10 get a leading zero, so 5 loads icon05 and 11 loads icon11. Icon i goes
     * to slot i, matching text i.
     */
    private void loadIcons(int icons[])
    {
        for(int i = 0; i < icons.length; i++)
        {
            String fileName;
            if(icons[i] < 10)
                fileName = "icon0" + icons[i];
            else
                fileName = "icon" + icons[i];
            itemIcons[i] = logic.loadImage(fileName, 0);
        }

    }

    /**
     * Builds the opponent chooser by hand instead of through layoutItems, since there is no text
     * table. Slot 0 is the description panel (6), slot 1 the portrait (10), slots 2 and 3 the left
     * and right arrows (13, 14), and slot 4 the back button.
     */
    final void openOpponent()
    {
        loadButtons();
        itemTexts = null;
        resetItems();
        for(int i = 0; i < 8; i++)
            characterImages[i] = logic.loadImage("c" + (i + 1), 0);

        measureButtons();
        cross = logic.loadImage("charcross", 0);
        if(logic.screenWidth() <= 320)
        {
            arrowL = logic.loadImage("arrowl", 0);
            arrowR = logic.loadImage("arrowr", 0);
            arrowLHi = logic.loadImage("arrowlhi", 0);
            arrowRHi = logic.loadImage("arrowrhi", 0);
        } else
        {
            arrowL = logic.loadImage("arrowlbig", 0);
            arrowR = logic.loadImage("arrowrbig", 0);
            arrowLHi = logic.loadImage("arrowlbighi", 0);
            arrowRHi = logic.loadImage("arrowrbighi", 0);
        }
        backButton = logic.loadImage("cback", 0);
        game.loadTextBox();
        measureBackdrop();
        // The wrap width leaves 10 pixels of margin on each side of the backdrop for the
        // description text.
        logic.setWrapWidth(backdropW - 20);
        int index = nextFreeSlot();
        itemY[index] = (logic.screenHeight() * 12) / 20;
        itemTargetX[index] = logic.screenWidth() >> 1;
        itemTypes[index] = 6;
        index = nextFreeSlot();
        itemTargetX[index] = (logic.screenWidth() >> 1) - 3;
        itemY[index] = logic.screenHeight() >> 2;
        itemTypes[index] = 10;
        index = nextFreeSlot();
        itemTargetX[index] = (logic.imageWidth(arrowL) >> 1) - 2;
        itemY[index] = logic.screenHeight() >> 1;
        itemTypes[index] = 13;
        index = nextFreeSlot();
        itemTargetX[index] = (logic.screenWidth() - (logic.imageWidth(arrowR) >> 1)) - 3;
        itemY[index] = logic.screenHeight() >> 1;
        itemTypes[index] = 14;
        addItems(true, false);
        initBubbles();
        // Handle 0 makes drawBackground reload the banana sprite whenever logic.imageState reports
        // 0 for it.
        banana = 0;
    }

    final void drawOpponent()
    {
        drawBackground();
        drawItems();
        if(logic.screenWidth() != 320)
        {
            int xPos = itemX[0] - (backdropW >> 1);
            logic.drawImage(backdropHalf, xPos, itemY[0]);
            int pos = 0;
            if(logic.screenWidth() > 400)
                pos = 1;
            logic.drawWrappedText(0x96 + character, ((itemX[0] + 10) - (backdropW >> 1)), itemY[0] + 10, 0xffffffff, 0, pos);
        }
    }

    final void updateOpponent()
    {
        moveItems(true);
        handleInput();
        // After the slide-out, back returns to state 9 and a chosen portrait starts the game in
        // state 6.
        if(isSettled())
            switch(itemTypes[selected])
            {
            case 2:
                game.pendingState = 9;
                break;

            case 10:
                game.pendingState = 6;
                break;
            }
        // Keypad keys choose the arrow, portrait or back slots directly. lastSelected is cleared
        // so that each reported key counts again.
        if(!midlet.touchScreen && phase != 1)
        {
            selected = -1;
            int padState;
            if((padState = logic.keyState()) == 1)
            {
                selected = findItemIndex(13);
                lastSelected = -1;
            }
            if(padState == 2)
            {
                selected = findItemIndex(14);
                lastSelected = -1;
            }
            if(padState == 64)
            {
                selected = findItemIndex(10);
                lastSelected = -1;
            }
            if(padState == 256)
                selected = findItemIndex(2);
        }
        // Acts only when the selection changes, so a held touch steps the opponent once. Arrows
        // clamp the index to 0..7, and a locked portrait does not slide the screen out.
        if(selected != lastSelected)
        {
            lastSelected = selected;
            if(selected != -1)
                switch(itemTypes[selected])
                {
                case 2:
                    slideOut();
                    break;

                case 3:
                    slideOut();
                    break;

                case 10:
                    if(game.unlockCount >= character)
                        slideOut();
                    break;

                case 13:
                    character--;
                    if(character < 0)
                        character = 0;
                    arrowLTimer = 2;
                    break;

                case 14:
                    character++;
                    if(character >= 8)
                        character = 7;
                    arrowRTimer = 2;
                    break;
                }
        }
    }

    /**
     * Returns slot 0 when no slot has the type, so callers must be sure the type is present.
     */
    private int findItemIndex(int itemType)
    {
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == itemType)
                return i;

        return 0;
    }

    /**
     * Runs at most once per screen, because phase stays 1 until resetItems. It sends every slot's
     * target to twice the screen width off the left edge.
     */
    private void slideOut()
    {
        if(phase == 1)
            return;
        for(int i = 0; i < 16; i++)
            itemTargetX[i] = -(logic.screenWidth() << 1);

        phase = 1;
        if(!midlet.touchScreen)
            return;
        // On touch the motion is held back 10 frames so the highlight can be seen, except for
        // back, more and the portrait.
        switch(itemTypes[selected])
        {
        case 2:
        case 3:
        case 10:
            break;

        default:
            slideTimer = 10;
            break;
        }
    }

    /**
     * Frees all slots and parks them at twice the screen width to the right, so the new items
     * slide in. game.currentState must already be the new screen's state, because focus is
     * restored from it.
     */
    private void resetItems()
    {
        for(int i = 0; i < 16; i++)
        {
            itemTypes[i] = 0;
            itemX[i] = logic.screenWidth() << 1;
        }

        selected = -1;
        phase = 0;
        focus = savedSelection[game.currentState];
    }

    /**
     * Back sits on the bottom line. It is centred on touch when there is no more button; otherwise
     * it is right-aligned, for example 240 − 40/2 − 4 = 216 for a 40-pixel label and spacing 4.
     * More is left-aligned.
     */
    private void addItems(boolean withBack, boolean withMore)
    {
        if(withBack)
        {
            int addIndex = nextFreeSlot();
            itemY[addIndex] = (logic.screenHeight() - (game.textHeight >> 1)) - 1;
            if(midlet.touchScreen && !withMore)
                itemTargetX[addIndex] = logic.screenWidth() >> 1;
            else
                itemTargetX[addIndex] = (logic.screenWidth() - (logic.stringWidth(texts.getLine(3), 1) >> 1)) - game.textSpacing;
            itemTypes[addIndex] = 2;
        }
        if(withMore)
        {
            int addIndex = nextFreeSlot();
            itemY[addIndex] = (logic.screenHeight() - (game.textHeight >> 1)) - 1;
            itemTargetX[addIndex] = (logic.stringWidth(texts.getLine(146), 1) >> 1) + game.textSpacing;
            itemTypes[addIndex] = 3;
        }
    }

    private void measureButtons()
    {
        button6W = logic.imageWidth(button6);
        button6H = logic.imageHeight(button6);
        button6HiW = logic.imageWidth(button6Hi);
        logic.imageHeight(button6Hi);
    }

    private void measureBackdrop()
    {
        backdropW = logic.imageWidth(backdrop);
        backdropH = logic.imageHeight(backdrop);
    }

    /**
     * Runs only once, because the first banana's x is 1 << 8 = 256 after set-up and never changes.
     * Bananas start one eighth of the screen width apart, so a 240-wide screen gives x = 1, 31, 61
     * and so on.
     */
    private void initBubbles()
    {
        if(bubbleX[0] != 0)
            return;
        logic.imageWidth(banana);
        int bubbleSpacing = logic.screenWidth() / 8;
        int xNow = 1;
        for(int i = 0; i < 8; i++)
        {
            bubbleX[i] = xNow << 8;
            bubbleY[i] = logic.random() * logic.screenHeight();
            // The speed is 0x100 (one pixel per frame in fixed point) plus (random << 10) >> 8,
            // which is random × 4 while the shift does not overflow.
            bubbleSpeed[i] = 0x100 + ((logic.random() << 10) >> 8);
            bubblePhase[i] = logic.random() << 24;
            xNow += bubbleSpacing;
        }

    }

    /**
     * Scans from slot 0 for the first slot of type 0. With all 16 slots in use the scan runs past
     * the array, so callers must leave a free slot.
     */
    private int nextFreeSlot()
    {
        int index = 0;
        while(itemTypes[index] != 0) 
            index++;
        return index;
    }

    /**
     * Lays the help lines out like the credits, with both back and more buttons at the bottom.
     */
    final void openHelp1()
    {
        loadButtons();
        itemTexts = help1Texts;
        resetItems();
        measureBackdrop();
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = logic.screenWidth() >> 1;
                if((i & 1) == 1 && logic.screenWidth() < 400)
                    itemFonts[i] = 0;
            }

        game.loadTextBox();
        addItems(true, true);
    }

    final void drawHelp1()
    {
        drawBackground();
        drawItems();
    }

    final void updateHelp1()
    {
        moveItems(true);
        handleInput();
        // Back returns to state 1. Any other selection goes to state 16, except on screens exactly
        // 320 wide, where it returns to state 1.
        if(isSettled() && selected != -1)
            if(itemTypes[selected] == 2)
                game.pendingState = 1;
            else
            if(logic.screenWidth() == 320)
                game.pendingState = 1;
            else
                game.pendingState = 16;
    }

    /**
     * One hidden text line only anchors the backdrop. The help body is text 147, wrapped to the
     * backdrop width, with its height measured so drawHelp2 can centre it on slot 0.
     */
    final void openHelp2()
    {
        loadButtons();
        itemTexts = help2Texts;
        resetItems();
        measureBackdrop();
        logic.setWrapWidth(backdropW - 20);
        wrappedTextHeight = logic.wrappedHeight(texts.getLine(147), 1);
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = logic.screenWidth() >> 1;
            }

        game.loadTextBox();
        addItems(true, true);
    }

    final void drawHelp2()
    {
        drawBackground();
        drawItems();
        logic.drawWrappedText(147, (itemX[0] + 10) - (backdropW >> 1), itemY[0] - (wrappedTextHeight >> 1), 0xffffffff, 0, 1);
    }

    /**
     * Height of the wrapped body text, set by openHelp2, openHelp3 and openBluetoothError, and
     * read by their draw methods.
     */
    private int wrappedTextHeight;
    final void updateHelp2()
    {
        moveItems(true);
        handleInput();
        // Back goes to state 15. Otherwise language 0 goes on to state 17 and any other language
        // returns to state 1.
        if(isSettled() && selected != -1)
            if(itemTypes[selected] == 2)
                game.pendingState = 15;
            else
            if(language != 0)
                game.pendingState = 1;
            else
                game.pendingState = 17;
    }

    final void openHelp3()
    {
        loadButtons();
        itemTexts = help3Texts;
        resetItems();
        measureBackdrop();
        logic.setWrapWidth(backdropW - 20);
        wrappedTextHeight = logic.wrappedHeight(texts.getLine(148), 1);
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = logic.screenWidth() >> 1;
            }

        game.loadTextBox();
        addItems(true, true);
    }

    final void drawHelp3()
    {
        drawBackground();
        drawItems();
        logic.drawWrappedText(148, (itemX[0] + 10) - (backdropW >> 1), itemY[0] - (wrappedTextHeight >> 1), 0xffffffff, 0, 1);
    }

    final void updateHelp3()
    {
        moveItems(true);
        handleInput();
        // Back goes to state 16; any other selection returns to state 1.
        if(isSettled() && selected != -1)
            if(itemTypes[selected] == 2)
                game.pendingState = 16;
            else
                game.pendingState = 1;
    }

    /**
     * Keeps only the anchor line in slot 0 and clears every other slot before adding back, so the
     * wrapped message text 149 is the only content.
     */
    final void openBluetoothError()
    {
        loadButtons();
        itemTexts = bluetoothErrorTexts;
        resetItems();
        measureBackdrop();
        logic.setWrapWidth(backdropW - 20);
        wrappedTextHeight = logic.wrappedHeight(texts.getLine(149), 1);
        layoutItems(5);
        itemTypes[0] = 5;
        itemTargetX[0] = logic.screenWidth() >> 1;
        for(int i = 1; i < 16; i++)
            itemTypes[i] = 0;
        game.loadTextBox();
        addItems(true, false);
    }

    final void drawBluetoothError()
    {
        drawBackground();
        drawItems();
        logic.drawWrappedText(149, (itemX[0] + 10) - (backdropW >> 1), itemY[0] - (wrappedTextHeight >> 1), 0xffffffff, 0, 1);
    }

    final void updateBluetoothError()
    {
        moveItems(true);
        handleInput();
        // Any selection leads to state 12 and clears the Bluetooth error flag, so the error screen
        // is not shown again at once.
        if(isSettled() && selected != -1)
        {
            game.pendingState = 12;
            bluetooth.error = false;
        }
    }

    /**
     * Loads every menu image into group 1, once, until releaseImages clears button1. Backdrop and
     * background sizes are picked from the screen size.
     */
    private void loadButtons()
    {
        if(button1 != -1)
            return;
        button1 = logic.loadImage("mbutton1", 1);
        button2 = logic.loadImage("mbutton2", 1);
        button3 = logic.loadImage("mbutton3", 1);
        button4 = logic.loadImage("mbutton4", 1);
        logic.loadImage("mbutton1hi", 1);
        logic.loadImage("mbutton2hi", 1);
        logic.loadImage("mbutton3hi", 1);
        hilite = logic.loadImage("mhilite", 1);
        banana = logic.loadImage("banana", 1);
        button6 = logic.loadImage("mbutton6", 1);
        button6Hi = logic.loadImage("mbutton6hi", 1);
        if(logic.screenWidth() < 400)
        {
            backdrop = logic.loadImage("mbackdrop", 1);
            backdropHalf = logic.loadImage("mbackdrophalf", 1);
        } else
        {
            backdrop = logic.loadImage("mbackdropbig", 1);
            backdropHalf = logic.loadImage("mbackdrophalfbig", 1);
        }
        if(logic.screenWidth() <= 320)
        {
            if(logic.screenHeight() > 240)
                menuBack = logic.loadImage("menuback", 1);
            else
                menuBack = logic.loadImage("menuback240", 1);
        } else
        {
            menuBack = logic.loadImage("menubackbig", 1);
        }
    }

    /**
     * Frees group 1 and marks button1 unloaded, so the next loadButtons call loads every menu
     * image again.
     */
    final void releaseImages()
    {
        logic.freeImages(1);
        button1 = -1;
    }

    private MMPoolMIDlet midlet;
    private PoolGame game;
    private GameLogic logic;
    private TextLoader texts;
    private Bluetooth bluetooth;
    private SoundPlayer sound;
    /**
     * Aim guide flag, toggled between 0 and 1 by the options screen.
     */
    byte aimGuide;
    byte language;
    /**
     * Table choice 0..3 from the options screen.
     */
    int tableIndex;
    int level;
    private int itemCount;
    private int menuBack;
    private int button1;
    private int button2;
    private int button3;
    private int button4;
    private int button6;
    private int button6Hi;
    private int backdrop;
    private int backdropHalf;
    private int hilite;
    private int button1W;
    private int button1H;
    private int button2W;
    private int button2H;
    private int button3W;
    private int button3H;
    private int button4W;
    private int button4H;
    private int button6W;
    private int button6HiW;
    private int button6H;
    private int backdropW;
    private int backdropH;
    private String label;
    private int mainMenuTexts[];
    private int mainMenuIcons[] = {
        1, 4, 5, 11, 6
    };
    private int joinTexts[];
    private int joinIcons[];
    private int pauseTexts[];
    private int pauseIcons[];
    private int gameTypeTexts[];
    private int gameTypeIcons[];
    private int bluetoothTexts[];
    private int bluetoothIcons[];
    private int hostTexts[];
    private int opponentLeftTexts[];
    private int hostIcons[];
    private int languageTexts[];
    private int languageIcons[];
    private int optionTexts[];
    private int optionIcons[];
    private int optionValueTexts[];
    private int creditsTexts[];
    private int highScoreTexts[];
    private int help1Texts[];
    private int help2Texts[];
    private int help3Texts[];
    private int bluetoothErrorTexts[];
    private int characterImages[];
    private int cross;
    private int arrowL;
    private int arrowR;
    private int arrowLHi;
    private int arrowRHi;
    private int arrowLTimer;
    private int arrowRTimer;
    private int backButton;
    private int itemTexts[];
    private int valueTexts[];
    private int itemIcons[];
    private int itemTypes[];
    private int itemCounts[];
    private int itemX[];
    private int savedSelection[];
    private int itemFonts[];
    private int itemTargetX[];
    private int itemY[];
    /**
     * Slot with keypad focus, restored per state from savedSelection.
     */
    private int focus;
    /**
     * 0 while the screen accepts input and 1 once slideOut has started.
     */
    private int phase;
    private int slideTimer;
    /**
     * Slot chosen this frame, or -1 for none. lastSelected holds the previous value, so changes
     * can be acted on only once.
     */
    private int selected;
    private int lastSelected;
    /**
     * Title screen index and its frame countdown.
     */
    private int screen;
    private int screenTimer;
    private int titleImage;
    private boolean connecting;
    /**
     * Opponent index 0..7, shared by the join and opponent screens and getCharacterName.
     */
    int character;
    private int bubbleX[];
    private int bubbleY[];
    private int bubbleSpeed[];
    private int bubblePhase[];
    private int banana;

}
