import java.io.IOException;

import javax.bluetooth.UUID;

final class MenuScreen
{

    {
        menuIconsC = (new int [] {
            0, 0, 0, 0
        });
        menuIconsD = (new int [] {
            1, 1, 1, 1
        });
        menuIconsE = (new int [] {
            137, 16
        });
        menuIconsF = (new int [] {
            1, 2
        });
        menuIconsG = (new int [] {
            79, 80, 13, 12
        });
        menuIconsH = (new int [] {
            1, 2, 3, 2
        });
        menuIconsI = (new int [] {
            4, 139, 42
        });
        menuIconsJ = (new int [] {
            1, 2, 11
        });
        menuIconsK = (new int [] {
            66
        });
        menuIconsL = (new int [] {
            54
        });
        menuIconsM = (new int [] {
            1
        });
        titleIcons = (new int [] {
            115, 116, 117, 118, 119
        });
        titleIconIds = (new int [] {
            1, 2, 3, 4, 5
        });
        scoreIcons = (new int [] {
            34, 133, 20, 22, 24
        });
        scoreIconIds = (new int [] {
            7, 3, 8, 9, 10, 11
        });
        scoreTextX = (new int [] {
            17, 129, 0, 0, 25, 110
        });
        scoreTextY = (new int [] {
            111, 134, 112, 135, 113, 136, 114, 134
        });
        chatIcons = (new int [] {
            0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff
        });
        chatIconIds = (new int [] {
            140, 141, 142, 143, 144, 145
        });
        helpIcons = (new int [] {
            0x7fff
        });
        helpIconIds = (new int [] {
            0x7fff
        });
        settingsIcons = (new int [] {
            0x7fff
        });
        charIcons = (new int [8]);
        iconIds = (new int [16]);
        itemTypes = (new int [16]);
        itemCounts = (new int [16]);
        itemX = (new int [16]);
        itemVisible = (new int [16]);
        itemTargetX = (new int [16]);
        itemY = (new int [16]);
        bubbleX = (new int [8]);
        bubbleY = (new int [8]);
        bubbleSpeed = (new int [8]);
        bubblePhase = (new int [8]);
    }

    MenuScreen()
    {
        colorIndex = 0;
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
        menuIconsA = (new int [] {
            4, 14, 110, 104, 15
        });
        menuIconsB = (new int [] {
            1, 4, 5, 11, 6
        });
    }

    private void drawBackground()
    {
        canvas.beginFrame();
        canvas.drawImage(menuBack, canvas.screenWidth() - canvas.imageWidth(menuBack) >> 1, canvas.screenHeight() - canvas.imageHeight(menuBack) >> 1);
        if(canvas.imageState(banana) == 0)
            if(canvas.screenWidth() <= 320)
                banana = canvas.loadImage("banana", 1);
            else
                banana = canvas.loadImage("bananabig", 1);
        for(int i = 0; i < 8; i++)
            canvas.drawImage(banana, bubbleX[i] >> 8, bubbleY[i] >> 8);

    }

    final void attach(MMPoolMIDlet midletObj)
    {
        midlet = midletObj;
        gameData = MMPoolMIDlet.ticker;
        canvas = MMPoolMIDlet.state;
        bluetooth = MMPoolMIDlet.bluetooth;
        feedback = MMPoolMIDlet.sound;
        strings = MMPoolMIDlet.texts;
        savedSelection = new int[20];
    }

    final void enter()
    {
        screen = 0;
        loadTitleImage();
        screenTimer = 500;
    }

    private void loadTitleImage()
    {
        switch(screen)
        {
        case 0: // '\0'
            titleImage = canvas.loadImage("cm", 0);
            break;

        case 1: // '\001'
            if(canvas.screenWidth() <= 320)
            {
                if(canvas.screenHeight() > 240)
                    titleImage = canvas.loadImage("title", 0);
                else
                    titleImage = canvas.loadImage("title240", 0);
                break;
            }
            titleImage = canvas.loadImage("titlebig", 0);
            break;
        }
    }

    final void drawTitle()
    {
        int colour;
        if(screen == 0)
            colour = -1;
        else
            colour = 0xff000000;
        canvas.fillRect(0, 0, canvas.screenWidth(), canvas.screenHeight(), colour);
        if(screen < 2)
            canvas.drawImage(titleImage, canvas.screenWidth() - canvas.imageWidth(titleImage) >> 1, canvas.screenHeight() - canvas.imageHeight(titleImage) >> 1);
    }

    final void tick()
    {
        screenTimer--;
        if(screenTimer < 0 || screenTimer < 480 && canvas.inputState() == 1)
        {
            screenTimer = 500;
            screen++;
            loadTitleImage();
            if(screen > 1)
                gameData.pendingState = 7;
        }
    }

    private void layoutItems(int moment)
    {
        selected = -1;
        GameLogic.activeItem = -1;
        button1W = canvas.imageWidth(button1);
        button1H = canvas.imageHeight(button1);
        button2W = canvas.imageWidth(button2);
        button2H = canvas.imageHeight(button2);
        button3W = canvas.imageWidth(button3);
        button3H = canvas.imageHeight(button3);
        button4W = canvas.imageWidth(button4);
        button4H = canvas.imageHeight(button4);
        initBubbles();
        int offset;
        switch(moment)
        {
        case 5: // '\005'
            offset = GameLogic.fontHeight(1) * 3 / 2;
            break;

        case 9: // '\t'
            offset = GameLogic.fontHeight(1) << 1;
            break;

        default:
            offset = button1H + 8;
            if(canvas.screenWidth() <= 320)
                offset = button1H + 8 - 5;
            break;
        }
        int startY = (canvas.screenHeight() >> 1) - (currentIcons.length >> 1) * offset;
        for(int i = 0; i < currentIcons.length; i++)
        {
            int index = nextFreeSlot();
            itemY[index] = startY;
            itemTypes[index] = 1;
            itemVisible[index] = 1;
            startY += offset;
        }

        int targetX = canvas.screenWidth() - button2W >> 1;
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] >= 11)
                targetX = canvas.screenWidth() - button3W >> 1;

        itemCount = 0;
        if(moment == 7 || moment == 9 || moment == 8)
        {
            itemTypes[0] = moment;
            targetX = canvas.screenWidth() >> 1;
        }
        for(int i = 0; i < 16; i++)
            switch(itemTypes[i])
            {
            case 1: // '\001'
            case 4: // '\004'
            case 5: // '\005'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 11: // '\013'
            case 12: // '\f'
                itemTargetX[i] = targetX;
                itemCount++;
                break;
            }

    }

    private void moveItems(boolean enabled)
    {
        for(int i = 0; i < 8; i++)
        {
            bubbleY[i] += bubbleSpeed[i];
            if(bubbleY[i] > canvas.screenHeight() << 8)
                bubbleY[i] -= canvas.screenHeight() << 8;
        }

        for(int i = 0; i < 16; i++)
        {
            if(selected != -1)
                switch(itemTypes[selected])
                {
                case 1: // '\001'
                case 9: // '\t'
                    if(!enabled)
                        continue;
                    // fall through

                case 2: // '\002'
                case 3: // '\003'
                    slideOut();
                    break;
                }
        }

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
            if(itemTypes[i] == 5)
                itemX[i] = itemX[0];
        }

    }

    final void openMainMenu()
    {
        loadButtons();
        currentIcons = scoreTextY;
        resetItems();
        measureBackdrop();
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = canvas.screenWidth() >> 1;
                if((i & 1) == 1 && canvas.screenWidth() < 400)
                    itemVisible[i] = 0;
            }

        gameData.loadTextBox();
        addItems(true, false);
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
        if(isSettled())
            gameData.pendingState = 1;
    }

    final void openLevelMenu()
    {
        loadButtons();
        currentIcons = chatIcons;
        resetItems();
        measureBackdrop();
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = canvas.screenWidth() >> 1;
                if((i & 1) == 1)
                    itemVisible[i] = 0;
            }

        gameData.loadTextBox();
        addItems(true, false);
    }

    final void drawScores()
    {
        drawBackground();
        drawItems();
        for(int i = 0; i < gameData.playerScores.length; i++)
            if(gameData.playerScores[i] >= 0)
            {
                canvas.drawString(gameData.playerNames[i], itemX[0] - (canvas.stringWidth(gameData.playerNames[i], 1) >> 1), itemY[i << 1], 0xffffffff, 0, 1);
                canvas.drawString(gameData.playerScores[i] + "", itemX[0] - (canvas.stringWidth(gameData.playerScores[i] + "", 1) >> 1), itemY[(i << 1) + 1], 0xffffffff, 0, 1);
            }

    }

    final void updateLevelMenu()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            gameData.pendingState = 12;
    }

    final void openHelp()
    {
        loadButtons();
        currentIcons = menuIconsE;
        loadIcons(menuIconsF);
        resetItems();
        layoutItems(1);
        gameData.loadTextBox();
    }

    final void updateHelp()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            switch(selected)
            {
            case 0: // '\0'
                gameData.paused = false;
                break;

            default:
                PoolGame.sendQuit();
                gameData.pendingState = 1;
                break;
            }
    }

    final void drawHelp()
    {
        drawBackground();
        drawItems();
    }

    final void openConnect()
    {
        loadButtons();
        currentIcons = menuIconsA;
        loadIcons(menuIconsB);
        resetItems();
        layoutItems(1);
        gameData.loadTextBox();
        gameData.saveSettings();
        bluetooth.state = 2;
        gameData.paused = false;
        gameData.saveSettings();
    }

    final void drawConnect()
    {
        drawBackground();
        drawItems();
    }

    final void updateConnect()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            switch(selected)
            {
            case 0: // '\0'
                gameData.pendingState = 9;
                break;

            case 1: // '\001'
                gameData.pendingState = 2;
                break;

            case 2: // '\002'
                gameData.pendingState = 11;
                break;

            case 3: // '\003'
                gameData.pendingState = 15;
                break;

            case 4: // '\004'
                gameData.pendingState = 10;
                break;
            }
    }

    final void openSettings()
    {
        loadButtons();
        currentIcons = menuIconsG;
        loadIcons(menuIconsH);
        resetItems();
        layoutItems(1);
        gameData.loadTextBox();
        addItems(true, false);
    }

    final void drawSettings()
    {
        drawBackground();
        drawItems();
    }

    final void updateSettings()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            switch(selected)
            {
            case 0: // '\0'
                gameData.pendingState = 8;
                PoolGame.opponentType = 0;
                break;

            case 1: // '\001'
                gameData.pendingState = 6;
                PoolGame.opponentType = 1;
                break;

            case 2: // '\002'
                gameData.pendingState = 6;
                PoolGame.opponentType = 3;
                break;

            case 3: // '\003'
                gameData.pendingState = 12;
                PoolGame.opponentType = 2;
                break;
            }
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
            gameData.pendingState = 1;
    }

    final void openPlayers()
    {
        loadButtons();
        currentIcons = menuIconsI;
        loadIcons(menuIconsJ);
        resetItems();
        layoutItems(1);
        gameData.loadTextBox();
        addItems(true, false);
    }

    final void drawPlayers()
    {
        drawBackground();
        drawItems();
    }

    final void updatePlayers()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            switch(selected)
            {
            case 0: // '\0'
                gameData.pendingState = 13;
                PoolGame.opponentType = 2;
                break;

            case 1: // '\001'
                gameData.pendingState = 14;
                PoolGame.opponentType = 2;
                break;

            case 2: // '\002'
                gameData.pendingState = 5;
                break;
            }
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
            gameData.pendingState = 9;
    }

    final void openSearch()
    {
        loadButtons();
        currentIcons = menuIconsK;
        loadIcons(menuIconsM);
        resetItems();
        layoutItems(7);
        itemTypes[0] = 7;
        measureButtons();
        gameData.loadTextBox();
        addItems(true, false);
        bluetooth.serverMode = true;
    }

    final void drawSearch()
    {
        drawBackground();
        drawItems();
        if(bluetooth.statusText != null)
            canvas.drawString(bluetooth.statusText, 1, 30, 0xffffffff, 0, 0);
    }

    final void updateSearch()
    {
        moveItems(true);
        handleInput();
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
        {
            gameData.pendingState = 12;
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
        if(gameData.mergeScores())
        {
            gameData.pendingState = 6;
            PoolGame.playerLabels[0] = bluetooth.localName;
            PoolGame.playerLabels[1] = bluetooth.remoteName;
        }
        if(bluetooth.error)
            gameData.pendingState = 18;
    }

    final void openHost()
    {
        loadButtons();
        currentIcons = menuIconsL;
        resetItems();
        layoutItems(7);
        itemTypes[0] = 7;
        measureButtons();
        gameData.loadTextBox();
        addItems(false, true);
    }

    final void drawHost()
    {
        drawBackground();
        drawItems();
    }

    final void updateHost()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            gameData.pendingState = 1;
    }

    final void openChat()
    {
        loadButtons();
        currentIcons = menuIconsC;
        loadIcons(menuIconsD);
        resetItems();
        layoutItems(9);
        for(int i = 1; i < currentIcons.length; i++)
            itemTypes[i] = 9;

        measureButtons();
        gameData.loadTextBox();
        addItems(true, false);
        String infoText = strings.getLine(40);
        int index = nextFreeSlot();
        itemY[index] = 30;
        label = infoText;
        itemTargetX[index] = canvas.screenWidth() >> 1;
        itemTypes[index] = 8;
        bluetooth.clientMode = true;
        character = gameData.saveMode;
    }

    final void drawChat()
    {
        drawBackground();
        drawItems();
        if(bluetooth.detailText != null)
            canvas.drawString(bluetooth.detailText, 1, 30, 0xffffffff, 0, 0);
    }

    final void updateChat()
    {
        moveItems(false);
        handleInput();
        if(isSettled())
            gameData.pendingState = 12;
        if(selected != -1)
            if(bluetooth.deviceNames[selected] != null)
            {
                connecting = false;
                // look for the game service on the chosen device
                if(bluetooth.state == 0)
                {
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
                label = strings.getLine(66);
                PoolGame.playerLabels[0] = bluetooth.deviceNames[selected];
            } else
            {
                gameData.pendingState = 12;
            }
        if(bluetooth.state == 1)
            if(!connecting)
            {
                gameData.insertHighScore();
                gameData.sendScores();
                connecting = true;
            } else
            if(gameData.receiveScores())
            {
                gameData.pendingState = 6;
                connecting = false;
                PoolGame.playerLabels[1] = bluetooth.localName;
                connecting = false;
            }
        if(bluetooth.error)
            gameData.pendingState = 18;
    }

    final void openScore()
    {
        loadButtons();
        currentIcons = scoreIcons;
        textIcons = scoreTextX;
        loadIcons(scoreIconIds);
        resetItems();
        layoutItems(1);
        addItems(true, false);
        itemTypes[0] = 12;
        itemTypes[1] = 12;
        itemTypes[2] = 11;
        itemTypes[3] = 11;
        itemTypes[4] = 12;
        gameData.loadTextBox();
    }

    final void drawScore()
    {
        drawBackground();
        drawItems();
    }

    final void updateOptions()
    {
        int difference = 1;
        scoreTextX[0] = PoolGame.gameMode + 17;
        scoreTextX[1] = colorIndex + 129;
        scoreTextX[4] = 96;
        if(mode == 0)
            scoreTextX[4] = 97;
        itemCounts[2] = feedback.effectVolume;
        itemCounts[3] = feedback.musicVolume;
        moveItems(true);
        handleInput();
        if(!midlet.initialized)
            lastSelected = -1;
        int padInput;
        if(!midlet.initialized)
        {
            if((padInput = canvas.keyState()) == 1)
                difference = -1;
            if(padInput == 2)
                difference = 1;
        }
        if(selected != lastSelected)
        {
            lastSelected = selected;
            switch(selected)
            {
            case 0: // '\0'
                PoolGame.gameMode += difference;
                if(PoolGame.gameMode >= 3)
                    PoolGame.gameMode = 0;
                if(PoolGame.gameMode < 0)
                    PoolGame.gameMode = 2;
                break;

            case 1: // '\001'
                colorIndex += difference;
                if(colorIndex >= 4)
                    colorIndex = 0;
                if(colorIndex < 0)
                    colorIndex = 3;
                break;

            case 2: // '\002'
                feedback.effectVolume += difference * 10;
                if(feedback.effectVolume > 100)
                {
                    feedback.effectVolume = 100;
                    if(midlet.initialized)
                        feedback.effectVolume = 0;
                }
                if(feedback.effectVolume < 0)
                    feedback.effectVolume = 0;
                break;

            case 3: // '\003'
                feedback.musicVolume += difference * 10;
                boolean changed = true;
                if(feedback.musicVolume > 100)
                {
                    feedback.musicVolume = 100;
                    changed = false;
                    if(midlet.initialized)
                    {
                        feedback.musicVolume = 0;
                        changed = true;
                    }
                }
                if(feedback.musicVolume < 0)
                {
                    feedback.musicVolume = 0;
                    changed = false;
                }
                if(changed)
                    feedback.applyMusicVolume();
                break;

            case 4: // '\004'
                mode ^= 1;
                break;
            }
        }
        if(isSettled() && selected != -1 && itemTypes[selected] == 2)
            gameData.pendingState = 1;
    }

    private boolean isSettled()
    {
        for(int i = 0; i < 16; i++)
        {
            int offset = itemX[i] + button1W + button2W;
            if(offset > -(canvas.screenWidth() >> 2))
                return false;
        }

        return true;
    }

    final void openStart()
    {
        loadButtons();
        currentIcons = titleIcons;
        loadIcons(titleIconIds);
        resetItems();
        layoutItems(1);
        gameData.loadTextBox();
    }

    final void showLoading()
    {
        strings.loadText();
    }

    final void drawLogo()
    {
        drawBackground();
        drawItems();
    }

    final void updateLogo()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
        {
            choice = (byte)selected;
            gameData.pendingState = 1;
        }
    }

    public final String getCharacterName()
    {
        return strings.getLine(121 + character);
    }

    public final void incrementCounter()
    {
        gameData.saveMode++;
        gameData.saveSettings();
    }

    private void drawItems()
    {
        boolean backdrawn = false;
        for(int i = 0; i < 16; i++)
        {
            int xPos = itemY[i];
            int index1 = button1;
            int index2 = button2;
            int index3 = button3;
            int visible = itemVisible[i];
            switch(itemTypes[i])
            {
            case 1: // '\001'
            case 4: // '\004'
            case 11: // '\013'
            case 12: // '\f'
                if(itemTypes[i] >= 11)
                {
                    canvas.drawImage(index3, (itemX[i] + (button1W >> 1)) - 4, xPos - (button2H >> 1));
                    switch(itemTypes[i])
                    {
                    case 11: // '\013'
                        int buttonX = itemX[i] + (button1W >> 1);
                        for(int j = 0; j < itemCounts[i]; j += 10)
                        {
                            canvas.drawImage(button4, buttonX, xPos - (button2H >> 1) + (button3H - button4H >> 1));
                            buttonX += button4W;
                        }

                        break;

                    case 12: // '\f'
                        int textX = itemX[i] + (button1W >> 1) + (button3W >> 1);
                        textX -= canvas.textWidth(textIcons[i], 0) >> 1;
                        canvas.drawText(textIcons[i], textX, (xPos + (button3H - GameLogic.fontHeight(0) >> 1)), -1, 0, 0);
                        break;
                    }
                }
                canvas.drawImage(index1, itemX[i] - (button1W >> 1), xPos - (button1H >> 1));
                canvas.drawImage(iconIds[i], itemX[i] - (canvas.imageWidth(iconIds[i]) >> 1), xPos - (canvas.imageHeight(iconIds[i]) >> 1));
                canvas.drawImage(index2, itemX[i] + (button1W >> 1), xPos - (button2H >> 1));
                int textX = itemX[i] + (button1W >> 1) + (button2W >> 1);
                textX -= canvas.textWidth(currentIcons[i], visible) >> 1;
                canvas.drawText(currentIcons[i], textX, xPos - (GameLogic.fontHeight(visible) >> 1), -1, 0, visible);
                if(focus == i && (!midlet.initialized || midlet.initialized && phase == 1))
                    canvas.drawImage(hilite, (itemX[i] - (button1W >> 1)) - 2, xPos - (canvas.imageHeight(hilite) >> 1));
                break;

            case 2: // '\002'
                int btnText = itemX[i];
                int btnY = xPos;
                gameData.drawTextBox(strings.getLine(3), btnText, btnY, 1);
                int btnTextX = btnText - (canvas.textWidth(3, 1) >> 1);
                canvas.drawText(3, btnTextX, (btnY - (GameLogic.fontHeight(1) >> 1)), -1, 0, 1);
                break;

            case 3: // '\003'
                int nameButText = itemX[i];
                int nameButY = xPos;
                gameData.drawTextBox(strings.getLine(146), nameButText, nameButY, 1);
                int nameButTextX = nameButText - (canvas.textWidth(146, 1) >> 1);
                canvas.drawText(146, nameButTextX, (nameButY - (GameLogic.fontHeight(1) >> 1)), -1, 0, 1);
                break;

            case 5: // '\005'
                if(!backdrawn)
                {
                    int backdropX = itemX[i] - (backdropW >> 1);
                    canvas.drawImage(backdrop, backdropX, canvas.screenHeight() - backdropH >> 1);
                    backdrawn = true;
                }
                int menuIconX = itemX[i];
                int menuIconY = xPos;
                menuIconX -= canvas.textWidth(currentIcons[i], visible) >> 1;
                canvas.drawText(currentIcons[i], menuIconX, menuIconY - (GameLogic.fontHeight(visible) >> 1), -1, 0, visible);
                break;

            case 7: // '\007'
                int bgX = itemX[i];
                int bg2Y = xPos;
                canvas.drawImage(button6, bgX - (button6W >> 1), bg2Y - (button6H >> 1));
                int tTextX = bgX - (canvas.textWidth(currentIcons[i], visible) >> 1);
                canvas.drawText(currentIcons[i], tTextX, bg2Y - (GameLogic.fontHeight(visible) >> 1), -1, 0, visible);
                break;

            case 8: // '\b'
                int infoText = itemX[i];
                int infoY = xPos;
                gameData.drawTextBox(label, infoText, 30, 1);
                int infoTextX = infoText - (canvas.stringWidth(label, 1) >> 1);
                canvas.drawString(label, infoTextX, infoY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                break;

            case 9: // '\t'
                int deviceX = itemX[i];
                int deviceY = xPos;
                canvas.drawImage(button6, deviceX - (button6W >> 1), deviceY - (button6H >> 1));
                if(bluetooth.deviceNames[i] != null)
                {
                    int deviceTextX = deviceX - (canvas.stringWidth(bluetooth.deviceNames[i], 0) >> 1);
                    canvas.drawString(bluetooth.deviceNames[i], deviceTextX, deviceY - (GameLogic.fontHeight(0) >> 1), -1, 0, 0);
                }
                if(!midlet.initialized && focus == i)
                    canvas.drawImage(button6Hi, itemX[i] - (button6HiW >> 1), deviceY - (canvas.imageHeight(button6Hi) >> 1));
                break;

            case 13: // '\r'
                int lArrowY = canvas.screenHeight() >> 1;
                int lArrowImg = arrowL;
                if(arrowLTimer > 0)
                {
                    arrowLTimer--;
                    lArrowImg = arrowLHi;
                }
                canvas.drawImage(lArrowImg, itemX[i] - (canvas.imageWidth(arrowL) >> 1), lArrowY - (canvas.imageHeight(arrowL) >> 1));
                break;

            case 14: // '\016'
                int rArrowY = canvas.screenHeight() >> 1;
                int rArrowImg = arrowR;
                if(arrowRTimer > 0)
                {
                    arrowRTimer--;
                    rArrowImg = arrowRHi;
                }
                canvas.drawImage(rArrowImg, itemX[i] - (canvas.imageWidth(arrowR) >> 1), rArrowY - (canvas.imageHeight(arrowR) >> 1));
                break;

            case 10: // '\n'
                int charY = xPos;
                if(canvas.screenWidth() == 320)
                    charY += 16;
                canvas.drawImage(charIcons[character], itemX[i] - (canvas.imageHeight(charIcons[character]) >> 1), charY - (canvas.imageHeight(charIcons[character]) >> 1));
                canvas.drawImage(backButton, itemX[i] - (canvas.imageWidth(backButton) >> 1), charY - (canvas.imageHeight(backButton) >> 1));
                if(gameData.saveMode < character)
                    canvas.drawImage(cross, itemX[i] - (canvas.imageHeight(cross) >> 1), charY - (canvas.imageHeight(cross) >> 1));
                int charNameX = itemX[i];
                int charNameY = canvas.screenHeight() >> 1;
                if(canvas.screenWidth() == 320)
                    charNameY = canvas.screenHeight() * 3 / 4;
                gameData.drawTextBox(strings.getLine(121 + character), charNameX, charNameY, 1);
                int charNameTextX = charNameX - (canvas.textWidth(121 + character, 1) >> 1);
                canvas.drawText(121 + character, charNameTextX, charNameY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                break;
            }
        }

    }

    private void handleInput()
    {
        if(phase == 1)
            return;
        if(midlet.initialized)
        {
            if(selected != -1 && itemTypes[selected] >= 11)
                selected = -1;
            int x = canvas.pointerX;
            int y = canvas.pointerY;
            // no pointer position available
            if(x == -32768 && y == -32768)
                return;
            for(int i = 0; i < 16;)
            {
                int width;
                int height;
                switch(itemTypes[i])
                {
                case 1: // '\001'
                case 11: // '\013'
                case 12: // '\f'
                    width = button1W;
                    height = button1H;
                    break;

                case 2: // '\002'
                    width = canvas.stringWidth(strings.getLine(3), 1);
                    height = GameLogic.fontHeight(1);
                    break;

                case 3: // '\003'
                    width = canvas.stringWidth(strings.getLine(146), 1);
                    height = GameLogic.fontHeight(1);
                    break;

                case 10: // '\n'
                    int minX = canvas.imageHeight(charIcons[0]);
                    int maxX = canvas.imageHeight(charIcons[0]);
                    width = maxX;
                    height = minX;
                    break;

                case 13: // '\r'
                case 14: // '\016'
                    int xStart = canvas.imageWidth(arrowL);
                    int yStart = canvas.imageHeight(arrowL);
                    width = xStart;
                    height = yStart;
                    break;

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
                    feedback.playEffect('\006');
                    return;
                }
                i++;
            }

        } else
        {
            int padState;
            if((padState = canvas.keyState()) == 16)
            {
                feedback.playEffect('\005');
                focus--;
                if(focus < 0)
                    focus = itemCount - 1;
            }
            if(padState == 32)
            {
                feedback.playEffect('\005');
                focus++;
                if(focus >= itemCount)
                    focus = 0;
            }
            if(padState == 64)
            {
                feedback.playEffect('\006');
                selected = focus;
            }
            if(itemTypes[focus] >= 11 && (padState == 1 || padState == 2))
            {
                feedback.playEffect('\005');
                selected = focus;
            }
            if(padState == 0)
                selected = -1;
            if(padState == 256)
            {
                for(int i = 0; i < 16; i++)
                    if(itemTypes[i] == 2)
                    {
                        selected = findItemIndex(2);
                        feedback.playEffect('\006');
                    }

            }
            if(padState == 128)
            {
                for(int i = 0; i < 16; i++)
                    if(itemTypes[i] == 3)
                    {
                        selected = findItemIndex(3);
                        feedback.playEffect('\006');
                    }

            }
        }
        savedSelection[gameData.currentState] = focus;
    }

    private void loadIcons(int icons[])
    {
        for(int i = 0; i < icons.length; i++)
        {
            String fileName;
            if(icons[i] < 10)
                fileName = "icon0" + icons[i];
            else
                fileName = "icon" + icons[i];
            iconIds[i] = canvas.loadImage(fileName, 0);
        }

    }

    final void openGame()
    {
        loadButtons();
        currentIcons = null;
        resetItems();
        for(int i = 0; i < 8; i++)
            charIcons[i] = canvas.loadImage("c" + (i + 1), 0);

        measureButtons();
        cross = canvas.loadImage("charcross", 0);
        if(canvas.screenWidth() <= 320)
        {
            arrowL = canvas.loadImage("arrowl", 0);
            arrowR = canvas.loadImage("arrowr", 0);
            arrowLHi = canvas.loadImage("arrowlhi", 0);
            arrowRHi = canvas.loadImage("arrowrhi", 0);
        } else
        {
            arrowL = canvas.loadImage("arrowlbig", 0);
            arrowR = canvas.loadImage("arrowrbig", 0);
            arrowLHi = canvas.loadImage("arrowlbighi", 0);
            arrowRHi = canvas.loadImage("arrowrbighi", 0);
        }
        backButton = canvas.loadImage("cback", 0);
        gameData.loadTextBox();
        measureBackdrop();
        canvas.setWrapWidth(backdropW - 20);
        int index = nextFreeSlot();
        itemY[index] = (canvas.screenHeight() * 12) / 20;
        itemTargetX[index] = canvas.screenWidth() >> 1;
        itemTypes[index] = 6;
        index = nextFreeSlot();
        itemTargetX[index] = (canvas.screenWidth() >> 1) - 3;
        itemY[index] = canvas.screenHeight() >> 2;
        itemTypes[index] = 10;
        index = nextFreeSlot();
        itemTargetX[index] = (canvas.imageWidth(arrowL) >> 1) - 2;
        itemY[index] = canvas.screenHeight() >> 1;
        itemTypes[index] = 13;
        index = nextFreeSlot();
        itemTargetX[index] = (canvas.screenWidth() - (canvas.imageWidth(arrowR) >> 1)) - 3;
        itemY[index] = canvas.screenHeight() >> 1;
        itemTypes[index] = 14;
        addItems(true, false);
        initBubbles();
        banana = 0;
    }

    final void drawTimer()
    {
        drawBackground();
        drawItems();
        if(canvas.screenWidth() != 320)
        {
            int xPos = itemX[0] - (backdropW >> 1);
            canvas.drawImage(backdropHalf, xPos, itemY[0]);
            int pos = 0;
            if(canvas.screenWidth() > 400)
                pos = 1;
            canvas.drawWrappedText(0x96 + character, ((itemX[0] + 10) - (backdropW >> 1)), itemY[0] + 10, 0xffffffff, 0, pos);
        }
    }

    final void updateGameSelection()
    {
        moveItems(true);
        handleInput();
        if(isSettled())
            switch(itemTypes[selected])
            {
            case 2: // '\002'
                gameData.pendingState = 9;
                break;

            case 10: // '\n'
                gameData.pendingState = 6;
                break;
            }
        if(!midlet.initialized && phase != 1)
        {
            selected = -1;
            int padState;
            if((padState = canvas.keyState()) == 1)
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
        if(selected != lastSelected)
        {
            lastSelected = selected;
            if(selected != -1)
                switch(itemTypes[selected])
                {
                case 2: // '\002'
                    slideOut();
                    break;

                case 3: // '\003'
                    slideOut();
                    break;

                case 10: // '\n'
                    if(gameData.saveMode >= character)
                        slideOut();
                    break;

                case 13: // '\r'
                    character--;
                    if(character < 0)
                        character = 0;
                    arrowLTimer = 2;
                    break;

                case 14: // '\016'
                    character++;
                    if(character >= 8)
                        character = 7;
                    arrowRTimer = 2;
                    break;
                }
        }
    }

    private int findItemIndex(int itemType)
    {
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == itemType)
                return i;

        return 0;
    }

    private void slideOut()
    {
        if(phase == 1)
            return;
        for(int i = 0; i < 16; i++)
            itemTargetX[i] = -(canvas.screenWidth() << 1);

        phase = 1;
        if(!midlet.initialized)
            return;
        switch(itemTypes[selected])
        {
        case 2: // '\002'
        case 3: // '\003'
        case 10: // '\n'
            break;

        default:
            slideTimer = 10;
            break;
        }
    }

    private void resetItems()
    {
        for(int i = 0; i < 16; i++)
        {
            itemTypes[i] = 0;
            itemX[i] = canvas.screenWidth() << 1;
        }

        selected = -1;
        phase = 0;
        focus = savedSelection[gameData.currentState];
    }

    private void addItems(boolean noMoney, boolean money)
    {
        if(noMoney)
        {
            int addIndex = nextFreeSlot();
            itemY[addIndex] = (canvas.screenHeight() - (gameData.textHeight >> 1)) - 1;
            if(midlet.initialized && !money)
                itemTargetX[addIndex] = canvas.screenWidth() >> 1;
            else
                itemTargetX[addIndex] = (canvas.screenWidth() - (canvas.stringWidth(strings.getLine(3), 1) >> 1)) - gameData.textSpacing;
            itemTypes[addIndex] = 2;
        }
        if(money)
        {
            int addIndex = nextFreeSlot();
            itemY[addIndex] = (canvas.screenHeight() - (gameData.textHeight >> 1)) - 1;
            itemTargetX[addIndex] = (canvas.stringWidth(strings.getLine(146), 1) >> 1) + gameData.textSpacing;
            itemTypes[addIndex] = 3;
        }
    }

    private void measureButtons()
    {
        button6W = canvas.imageWidth(button6);
        button6H = canvas.imageHeight(button6);
        button6HiW = canvas.imageWidth(button6Hi);
        canvas.imageHeight(button6Hi);
    }

    private void measureBackdrop()
    {
        backdropW = canvas.imageWidth(backdrop);
        backdropH = canvas.imageHeight(backdrop);
    }

    private void initBubbles()
    {
        if(bubbleX[0] != 0)
            return;
        canvas.imageWidth(banana);
        int bubbleSpacing = canvas.screenWidth() / 8;
        int xNow = 1;
        for(int i = 0; i < 8; i++)
        {
            bubbleX[i] = xNow << 8;
            bubbleY[i] = canvas.random() * canvas.screenHeight();
            bubbleSpeed[i] = 0x100 + ((canvas.random() << 10) >> 8);
            bubblePhase[i] = canvas.random() << 24;
            xNow += bubbleSpacing;
        }

    }

    private int nextFreeSlot()
    {
        int index = 0;
        while(itemTypes[index] != 0) 
            index++;
        return index;
    }

    final void openMenuM()
    {
        loadButtons();
        currentIcons = chatIconIds;
        resetItems();
        measureBackdrop();
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = canvas.screenWidth() >> 1;
                if((i & 1) == 1 && canvas.screenWidth() < 400)
                    itemVisible[i] = 0;
            }

        gameData.loadTextBox();
        addItems(true, true);
    }

    final void drawMenuM()
    {
        drawBackground();
        drawItems();
    }

    final void updateMenuM()
    {
        moveItems(true);
        handleInput();
        if(isSettled() && selected != -1)
            if(itemTypes[selected] == 2)
                gameData.pendingState = 1;
            else
            if(canvas.screenWidth() == 320)
                gameData.pendingState = 1;
            else
                gameData.pendingState = 16;
    }

    final void openMenuN()
    {
        loadButtons();
        currentIcons = helpIcons;
        resetItems();
        measureBackdrop();
        canvas.setWrapWidth(backdropW - 20);
        textW = canvas.wrappedHeight(strings.getLine(147), 1);
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = canvas.screenWidth() >> 1;
            }

        gameData.loadTextBox();
        addItems(true, true);
    }

    final void drawMenuN()
    {
        drawBackground();
        drawItems();
        canvas.drawWrappedText(147, (itemX[0] + 10) - (backdropW >> 1), itemY[0] - (textW >> 1), 0xffffffff, 0, 1);
    }

    private int textW;
    final void updateMenuN()
    {
        moveItems(true);
        handleInput();
        if(isSettled() && selected != -1)
            if(itemTypes[selected] == 2)
                gameData.pendingState = 15;
            else
            if(choice != 0)
                gameData.pendingState = 1;
            else
                gameData.pendingState = 17;
    }

    final void openMenuO()
    {
        loadButtons();
        currentIcons = helpIconIds;
        resetItems();
        measureBackdrop();
        canvas.setWrapWidth(backdropW - 20);
        textW = canvas.wrappedHeight(strings.getLine(148), 1);
        layoutItems(5);
        for(int i = 0; i < 16; i++)
            if(itemTypes[i] == 1)
            {
                itemTypes[i] = 5;
                itemTargetX[i] = canvas.screenWidth() >> 1;
            }

        gameData.loadTextBox();
        addItems(true, true);
    }

    final void drawMenuO()
    {
        drawBackground();
        drawItems();
        canvas.drawWrappedText(148, (itemX[0] + 10) - (backdropW >> 1), itemY[0] - (textW >> 1), 0xffffffff, 0, 1);
    }

    final void updateMenuO()
    {
        moveItems(true);
        handleInput();
        if(isSettled() && selected != -1)
            if(itemTypes[selected] == 2)
                gameData.pendingState = 16;
            else
                gameData.pendingState = 1;
    }

    final void openMenuP()
    {
        loadButtons();
        currentIcons = settingsIcons;
        resetItems();
        measureBackdrop();
        canvas.setWrapWidth(backdropW - 20);
        textW = canvas.wrappedHeight(strings.getLine(149), 1);
        layoutItems(5);
        itemTypes[0] = 5;
        itemTargetX[0] = canvas.screenWidth() >> 1;
        for(int i = 1; i < 16; i++)
            itemTypes[i] = 0;
        gameData.loadTextBox();
        addItems(true, false);
    }

    final void drawMenuP()
    {
        drawBackground();
        drawItems();
        canvas.drawWrappedText(149, (itemX[0] + 10) - (backdropW >> 1), itemY[0] - (textW >> 1), 0xffffffff, 0, 1);
    }

    final void updateMenuP()
    {
        moveItems(true);
        handleInput();
        if(isSettled() && selected != -1)
        {
            gameData.pendingState = 12;
            bluetooth.error = false;
        }
    }

    private void loadButtons()
    {
        if(button1 != -1)
            return;
        button1 = canvas.loadImage("mbutton1", 1);
        button2 = canvas.loadImage("mbutton2", 1);
        button3 = canvas.loadImage("mbutton3", 1);
        button4 = canvas.loadImage("mbutton4", 1);
        canvas.loadImage("mbutton1hi", 1);
        canvas.loadImage("mbutton2hi", 1);
        canvas.loadImage("mbutton3hi", 1);
        hilite = canvas.loadImage("mhilite", 1);
        banana = canvas.loadImage("banana", 1);
        button6 = canvas.loadImage("mbutton6", 1);
        button6Hi = canvas.loadImage("mbutton6hi", 1);
        if(canvas.screenWidth() < 400)
        {
            backdrop = canvas.loadImage("mbackdrop", 1);
            backdropHalf = canvas.loadImage("mbackdrophalf", 1);
        } else
        {
            backdrop = canvas.loadImage("mbackdropbig", 1);
            backdropHalf = canvas.loadImage("mbackdrophalfbig", 1);
        }
        if(canvas.screenWidth() <= 320)
        {
            if(canvas.screenHeight() > 240)
                menuBack = canvas.loadImage("menuback", 1);
            else
                menuBack = canvas.loadImage("menuback240", 1);
        } else
        {
            menuBack = canvas.loadImage("menubackbig", 1);
        }
    }

    final void releaseImages()
    {
        canvas.freeImages(1);
        button1 = -1;
    }

    private MMPoolMIDlet midlet;
    private PoolGame gameData;
    private GameLogic canvas;
    private TextLoader strings;
    private Bluetooth bluetooth;
    private SoundPlayer feedback;
    byte mode;
    byte choice;
    int colorIndex;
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
    private int menuIconsA[];
    private int menuIconsB[] = {
        1, 4, 5, 11, 6
    };
    private int menuIconsC[];
    private int menuIconsD[];
    private int menuIconsE[];
    private int menuIconsF[];
    private int menuIconsG[];
    private int menuIconsH[];
    private int menuIconsI[];
    private int menuIconsJ[];
    private int menuIconsK[];
    private int menuIconsL[];
    private int menuIconsM[];
    private int titleIcons[];
    private int titleIconIds[];
    private int scoreIcons[];
    private int scoreIconIds[];
    private int scoreTextX[];
    private int scoreTextY[];
    private int chatIcons[];
    private int chatIconIds[];
    private int helpIcons[];
    private int helpIconIds[];
    private int settingsIcons[];
    private int charIcons[];
    private int cross;
    private int arrowL;
    private int arrowR;
    private int arrowLHi;
    private int arrowRHi;
    private int arrowLTimer;
    private int arrowRTimer;
    private int backButton;
    private int currentIcons[];
    private int textIcons[];
    private int iconIds[];
    private int itemTypes[];
    private int itemCounts[];
    private int itemX[];
    private int savedSelection[];
    private int itemVisible[];
    private int itemTargetX[];
    private int itemY[];
    private int focus;
    private int phase;
    private int slideTimer;
    private int selected;
    private int lastSelected;
    private int screen;
    private int screenTimer;
    private int titleImage;
    private boolean connecting;
    int character;
    private int bubbleX[];
    private int bubbleY[];
    private int bubbleSpeed[];
    private int bubblePhase[];
    private int banana;

}
