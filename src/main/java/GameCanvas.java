/*
 * Runs the game's screen loop as a state machine. A thread started by start() handles pending
 * music and the current state's logic, applies the held key, repaints, and paces itself to about
 * one frame per 60 ms. paint draws whatever the integer state and subState select: the startup
 * splash, music prompt, title menu screens, loading hint, engine-drawn gameplay, and the pause and
 * exit screens. Key events only record keyCode and keyHeld, which the loop consumes on its next
 * pass. hideNotify and showNotify move the state to pause values and back, and the static
 * instance, key fields and back buffer give other classes access to this canvas.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
    implements Runnable
{
    /**
     * Stores itself in the static instance before building the BattleEngine, so code the engine
     * runs can already reach the canvas. It also prepares a 260 by 340 off-screen image whose
     * Graphics is kept in backGraphics.
     */
    public GameCanvas(RPGMIDlet rpgmidlet)
    {
        instance = this;
        midlet = rpgmidlet;
        engine = new BattleEngine(this);
        BattleEngine.setFont(font);
        backBuffer = Image.createImage(260, 340);
        backGraphics = backBuffer.getGraphics();
        splashImage = null;
    }

    /**
     * Each call starts a new thread running run().
     */
    public final void start(){ new Thread(this).start(); }

    /**
     * Switches to the exit confirmation state 101 at most once. While already in 101, or with no
     * engine, it only requests garbage collection.
     */
    public final void requestExit()
    {
        System.gc();
        if(state != 101 && engine != null)
        {
            engine.accessRecord(0, null, 4);
            state = 101;
        }
    }

    public final void run()
    {
        // Each pass is one frame. Any exception ends run and with it the loop thread, and the
        // exiting flag ends the loop once exit is confirmed.
        do
            try
            {
                if(exiting)
                    break;
                frameStart = System.currentTimeMillis();
                if(music != null && musicOn)
                {
                    final MusicPlayer musicPlayer = music;
                    // A pending track only changes while the last play() or stop() left
                    // musicPlaying true. loops == -1 means loop forever. A positive count restarts
                    // the track once per pass, but only when the player is not started. At 0
                    // the pending flag is cleared.
                    if(musicPlayer.pending >= 0 && musicPlaying)
                        if(musicPlayer.loops == -1 && musicPlayer.player != null)
                        {
                            musicPlayer.player.setLoopCount(-1);
                            musicPlayer.start();
                            musicPlayer.pending = -1;
                        } else
                        if(musicPlayer.loops > 0 && musicPlayer.player != null && musicPlayer.player.getState() != javax.microedition.media.Player.STARTED)
                        {
                            musicPlayer.player.setLoopCount(1);
                            musicPlayer.start();
                            musicPlayer.loops--;
                        } else
                        if(musicPlayer.loops == 0)
                            musicPlayer.pending = -1;
                }
                // Per-state update before input: 30 hands the frame to the engine, 20 advances the
                // loading hint, 10 loads the intro animation and moves to 11, 11 opens the title
                // menu, and 60 animates only subState 8.
                switch(state)
                {
                default:
                    break;

                case 30:
                    engine.update();
                    break;

                case 20:
                    // dialogTimer climbs to 50 unconditionally, then on to 61 only after
                    // engine.loadStep becomes -1. The 60-step bar drawn by paint therefore stalls
                    // at 50 of 60 until loading ends.
                    if(dialogTimer < 50)
                        dialogTimer++;
                    else
                    if(engine.loadStep == -1 && dialogTimer < 61)
                        dialogTimer++;
                    // The game is entered only for loadMode 0 or 3, once loading is done and the
                    // timer has passed 60. The session mode then takes engine.nextMode.
                    if((engine.loadMode == 0 || engine.loadMode == 3) && engine.loadStep == -1 && dialogTimer > 60)
                    {
                        engine.accessRecord(0, null, 4);
                        engine.enterGame(true);
                        BattleEngine.session.mode = engine.nextMode;
                    }
                    break;

                case 10:
                    loadCg();
                    break;

                case 11:
                    BattleEngine.showTitleMenu();
                    break;

                case 60:
                    if(subState == 8)
                    {
                        // animTick grows by 2 per frame, so it reaches 120 after 60 frames and
                        // resets, and animFrame steps 0, 1, 2, 0. The post-increment test sends
                        // animFrame to 3 and straight back to 0.
                        animTick += 2;
                        if(animTick >= 120)
                        {
                            if(animFrame++ == 2)
                                animFrame = 0;
                            animTick = 0;
                        }
                        // bobOffset swings between 0 and 10. Counting up, the step from 9 to 10
                        // flips the direction; counting down, the step from 1 to 0 flips it back.
                        // paint moves the two arrow images by this amount.
                        if(bobReverse)
                        {
                            if(bobOffset-- == 1)
                                bobReverse = false;
                        } else
                        if(bobOffset++ == 9)
                            bobReverse = true;
                    }
                    break;
                }
                // Input is handled only while a key is held, and keyReleased clears the flag.
                // Because the key stays held across frames, states that must react once call
                // BattleEngine.clearKey, while menu subState 0 throttles repeats through
                // tickRepeat.
                if(keyHeld)
                    switch(state)
                    {
                    default:
                        break;

                    case 101:
                        // Confirming is final: music stops, image and menu references are dropped,
                        // exiting ends the loop on its next pass, and the MIDlet is destroyed. Key
                        // -7 goes back to state 60 instead.
                        if(BattleEngine.isConfirmKey(keyCode))
                        {
                            if(musicOn)
                                stopMusic();
                            splashImages = null;
                            BattleEngine.menuItems = null;
                            exiting = true;
                            midlet.destroyApp(true);
                            BattleEngine.clearKey();
                        } else
                        if(keyCode == -7)
                            state = 60;
                        BattleEngine.clearKey();
                        break;
                    case 103:
                        // The pause screen resumes only on KEY_NUM0. It restarts the current
                        // track, then reopens the title menu for resumeState 11 or restores the
                        // saved state otherwise.
                        if(keyCode == KEY_NUM0)
                        {
                            if(musicOn)
                                playTrack(music.currentId, true);
                            if(resumeState == 11)
                                BattleEngine.showTitleMenu();
                            else
                                state = resumeState;
                        }
                        break;
                    case 30:
                        engine.handleKey(keyCode);
                        break;
                    case 1:
                        // The music prompt accepts only -6, which turns music on, and -7, which
                        // turns it off. Either key moves to state 10 so the next frame loads the
                        // intro. The player is created once and reused.
                        if(keyCode == -6 || keyCode == -7)
                        {
                            musicOn = keyCode == -6;
                            state = 10;
                            if(music == null)
                                music = new MusicPlayer(this);
                            music.volume = musicVolume;
                            engine.prepare();
                            // With music on, a stored volume of 0 is raised to 30. With it off,
                            // both the stored and player volume become 0.
                            if(musicOn)
                            {
                                if(musicVolume == 0)
                                    musicVolume = 30;
                                music.volume = musicVolume;
                            } else
                            {
                                music.volume = musicVolume = 0;
                            }
                        }
                        BattleEngine.clearKey();
                        break;
                    case 60:
                        switch(subState)
                        {
                        default:
                            break;

                        case 0:
                            // No menu input is taken while tickRepeat says the repeat delay is
                            // still running, or while the intro animation has not reached the last
                            // frame of table 0.
                            if(tickRepeat() || cgFrame[0] < cgScene.animTables[0].length - 1)
                                break;
                            if(BattleEngine.isVerticalKey(keyCode))
                                BattleEngine.cursors[0][0] = BattleEngine.moveCursor(BattleEngine.cursors[0][0], engine.saveData[0] != -1 ? 0 : 1, BattleEngine.menuItems.length - 1, keyCode);
                            else
                            if(BattleEngine.isConfirmKey(keyCode))
                            {
                                BattleEngine.clearKey();
                                switch(BattleEngine.cursors[0][0])
                                {
                                case 0:
                                    // With a save, item 0 reads record 7 into saveData and counts
                                    // heroCount from bits 0 to 2 of saveData[8]. It then shows the
                                    // load preview in subState 1. For example, saveData[8] = 5
                                    // (binary 101) gives two heroes.
                                    if(engine.saveData[0] == -1)
                                    {
                                        cgScene = null;
                                        newGame();
                                        if(musicOn)
                                            stopMusic();
                                    } else
                                    {
                                        engine.prepareLoad();
                                        engine.accessRecord(1, null, 4);
                                        engine.saveData = engine.accessRecord(7, null, 1);
                                        engine.heroCount = 0;
                                        for(byte slot = 2; slot >= 0; slot--)
                                            if((engine.saveData[8] & 1 << slot) != 0)
                                                engine.heroCount++;

                                        engine.progress = 0;
                                        subState = 1;
                                    }
                                    break;

                                case 1:
                                    // Without a save, item 1 starts a new game at once. With one,
                                    // it shows a text in subState 2 whose confirm key in turn
                                    // calls newGame.
                                    if(engine.saveData[0] == -1)
                                    {
                                        cgScene = null;
                                        newGame();
                                        if(musicOn)
                                            stopMusic();
                                        BattleEngine.textLines = null;
                                    } else
                                    {
                                        subState = 2;
                                        engine.setText("\u8fd9\u5c06\u6e05\u9664\u60a8\u4e4b\u524d\u7684\u6240\u6709\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 204, 0);
                                    }
                                    break;

                                case 2:
                                    // Item 2 steps the volume and restarts the menu track;
                                    // playTrack does nothing if stepVolume just turned music off.
                                    stepVolume();
                                    playTrack(menuTrack, true);
                                    break;

                                case 3:
                                    showAbout(false);
                                    break;

                                case 4:
                                    // Item 4 shows a fixed text in subState 5 starting on its
                                    // first page. Item 5 opens the exit confirmation with the
                                    // default message.
                                    subState = 5;
                                    pageIndex = 0;
                                    pageCount = 1;
                                    engine.setText("\u795e\u9b54\u6218\u8bb0-\u672b\u65e5\u5ba1\u5224#n\u5f00\u53d1\u5546:\u793a\u4f8b\u5de5\u4f5c\u5ba4#n\u5ba2\u670d\u7535\u8bdd:#n000-00000000#n\u5ba2\u670dEmail:#nsupport@mail.example", 204, 0);
                                    break;

                                case 5:
                                    exitMessage = "\u786e\u5b9a\u9000\u51fa\u672c\u6e38\u620f?";
                                    state = 101;
                                    break;
                                }
                            } else
                            if(keyCode == -3)
                            {
                                showRecommend((byte)0);
                                BattleEngine.clearKey();
                            }
                            break;

                        case 4:
                            if(keyCode == -7)
                            {
                                BattleEngine.textLines = null;
                                if(aboutReturn)
                                {
                                    state = 30;
                                    BattleEngine.session.setPhase(2);
                                    BattleEngine.session.resume();
                                } else
                                {
                                    showMenu(3);
                                }
                            } else
                            if(BattleEngine.isHorizontalKey(keyCode) || BattleEngine.isVerticalKey(keyCode))
                                pageIndex = BattleEngine.moveCursor(pageIndex, 0, pageCount - 1, keyCode);
                            BattleEngine.clearKey();
                            break;

                        case 1:
                            // On the load preview, confirm drops the intro, music and image
                            // references and starts loading in state 20. -7 returns to the menu
                            // with the cursor placed by save presence.
                            if(BattleEngine.isConfirmKey(keyCode))
                            {
                                cgScene = null;
                                if(musicOn)
                                    stopMusic();
                                splashImages = null;
                                BattleEngine.menuItems = null;
                                showLoadingHint();
                            } else
                            if(keyCode == -7)
                                showMenu(-1);
                            BattleEngine.clearKey();
                            break;

                        case 2:
                            if(BattleEngine.isConfirmKey(keyCode))
                            {
                                // Confirming the prompt calls newGame; -7 returns to subState 0
                                // with the cursor unchanged.
                                newGame();
                                if(musicOn)
                                    stopMusic();
                                BattleEngine.textLines = null;
                            } else
                            if(keyCode == -7)
                            {
                                subState = 0;
                                BattleEngine.textLines = null;
                            }
                            BattleEngine.clearKey();
                            break;

                        case 5:
                            if(keyCode == -7)
                            {
                                // Leaving the subState 5 text rebuilds the menu on item 4 and
                                // resets the page.
                                BattleEngine.menuItems = null;
                                showMenu(4);
                                pageIndex = 0;
                            } else
                            if(BattleEngine.isHorizontalKey(keyCode) || BattleEngine.isVerticalKey(keyCode))
                                pageIndex = BattleEngine.moveCursor(pageIndex, 0, pageCount - 1, keyCode);
                            BattleEngine.clearKey();
                            break;

                        case 8:
                        case 9:
                            // From subStates 8 and 9, -7 returns to the menu with the cursor left
                            // where it was.
                            if(keyCode == -7)
                                showMenu(-2);
                            BattleEngine.clearKey();
                            break;
                        }
                        break;
                    }
                // repeatDelay counts down once per frame, which is what lets tickRepeat allow the
                // next repeat after repeatRate frames.
                if(repeatDelay > 0)
                    repeatDelay--;
                // refresh paints synchronously, so frameTime covers both update and paint. The
                // sleep pads each frame to 60 ms: 22 ms of work sleeps 38 ms, and a frame over 60
                // ms does not sleep.
                refresh();
                frameTime = System.currentTimeMillis() - frameStart;
                if(frameTime < 60L)
                    Thread.sleep(60L - frameTime);
                // frameCount wraps to 0 at 999999, so it stays a non-negative int that
                // counts up without overflowing.
                if(++frameCount >= 999999)
                    frameCount = 0;
            }
            catch(Exception exception) { return; }
        while(true);
    }

    /**
     * Rebuilds the six-item title menu and returns to state 60, subState 0. i = -1 sets both
     * cursor entries to 0 with a save or 1 without, i = -2 keeps the cursors, and any other value
     * selects item i.
     */
    final void showMenu(int i)
    {
        if(i == -1)
            BattleEngine.cursors[0][0] = BattleEngine.cursors[0][1] = (byte)(engine.saveData[0] == -1 ? 1 : 0);
        else
        if(i != -2)
            BattleEngine.cursors[0][0] = BattleEngine.cursors[0][1] = (byte)i;
        BattleEngine.setMenuItems(new String[] {
            "\u65e7\u7684\u56de\u5fc6", "\u65b0\u7684\u5f00\u59cb", "\u58f0\u97f3      ", "\u5e2e  \u52a9", "\u5173  \u4e8e", "\u9000  \u51fa"
        });
        state = 60;
        subState = 0;
    }

    /**
     * Every draw goes through the Graphics handed to BattleEngine here, clipped to 240 by 320. Any
     * exception drops the rest of the frame without a trace.
     */
    protected final void paint(Graphics g)
    {
        try
        {
            BattleEngine.setGraphics(g);
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            switch(state)
            {
            case 10:
            case 11:
            default:
                break;

            case 60:
                switch(subState)
                {
                default:
                    return;

                case 0:
                    // The title screen plays the intro animation and only after its last frame
                    // draws the selected item boxed with arrows. The volume item also shows the
                    // current level.
                    BattleEngine.fillRectColor(0, 0, 0, 240, 320);
                    engine.drawAnimation(cgScene, cgFrame, cgStep, 0, 0, 120, 160, 0, false );
                    if(cgFrame[0] >= cgScene.animTables[0].length - 1)
                    {
                        int menuY = 289;
                        int centerX = 120;
                        engine.drawBox(69, menuY, 102, 28, 1);
                        engine.drawString(BattleEngine.menuItems[BattleEngine.cursors[0][0]], centerX, menuY + 4, 17, 0, 0);
                        if(BattleEngine.cursors[0][0] == 2)
                            engine.drawVolume(centerX + 5, menuY + 7, musicVolume, 0xe5f9f7);
                        engine.drawArrows(6, 120, 297, 90, -1, true);
                    }
                    engine.drawImage(engine.uiImages[2], 239, 319, 40, 0);
                    engine.drawBanners(true, false);
                    break;

                case 1:
                    engine.drawAnimation(cgScene, cgFrame, cgStep, 0, 0, 120, 160, 0, false );
                    drawSaveLoad(false);
                    engine.drawBanners(true, true);
                    break;

                case 2:
                    engine.drawPanel(0, 242, 240, 48);
                    g.setColor(0xd4f0ff);
                    drawTextList(g, BattleEngine.textLines, 8, 120, 246, 17, true);
                    engine.drawBanners(true, true);
                    break;

                case 4:
                    engine.drawPanel(0, 0, 240, 320);
                    g.setColor(0);
                    drawTextList(g, BattleEngine.textLines, 13, 18, 22, 0, true);
                    engine.drawBanners(false, true);
                    break;

                case 5:
                    engine.drawPanel(0, 0, 240, 320);
                    // Starts a block of 22-pixel rows centered vertically. Shift binds looser than
                    // subtraction, so the whole difference is halved: with six menu items, (320 -
                    // 132) >> 1 gives y 94.
                    int l = 320 - 22 * BattleEngine.menuItems.length >> 1;
                    g.setColor(0xffc300);
                    drawTextList(g, BattleEngine.textLines, 8, 120, l, 17, false);
                    engine.drawBanners(false, true);
                    break;

				case 9:
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xffffff);
					BattleEngine.drawText(g, "\u66f4\u591a\u7cbe\u5f69\u5c3d\u5728", 120, 136, 17);
					BattleEngine.drawText(g, "QQ\u6e38\u620f\u4e2d\u5fc3", 120, 160, 17);
					BattleEngine.drawText(g, "(\u63d0\u793a\uff1a\u8fdb\u5165\u6b64\u9879\u6e38\u620f\u9000\u51fa\u3002)", 120, 184, 17);
					BattleEngine.drawText(g, "\u8fdb\u5165", 2, 318, 36);
					BattleEngine.drawText(g, "\u8fd4\u56de", 238, 318, 40);
					break;

				case 8:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // animFrame, cycled by run, picks the icon, its text block and the highlighted
                    // button. Text lines start 5 px under the icon, 20 px apart.
                    engine.drawImage(recommendIcons[animFrame], 120, 20, 17, 0);
                    g.setColor(0xffffff);
                    for(int line = 0; line < recommendTexts[animFrame].length; line++)
                        BattleEngine.drawText(g, recommendTexts[animFrame][line], 120, 20 + recommendIcons[animFrame].getHeight() + 5 + line * 20, 17);

                    // Buttons are 50 px apart from x 70. The one matching animFrame comes from the
                    // second image row, the rest from the first.
                    for(int y = 0; y < recommendButtons[0].length; y++)
                        if(y == animFrame)
                            engine.drawImage(recommendButtons[1][y], 70 + y * 50, 232, 17, 0);
                        else
                            engine.drawImage(recommendButtons[0][y], 70 + y * 50, 232, 17, 0);

                    // The two arrow images move outward as bobOffset grows toward 10.
                    engine.drawImage(returnButton, 30 - bobOffset, 237, 17, 0);
                    engine.drawImage(returnButton, 210 + bobOffset, 237, 17, 2);
					g.setColor(0xff9999);
					// The bar fill is animTick, so it grows over the 60 frames before animFrame
					// advances, reaching at most 118 inside the 121-wide frame.
					g.drawRect(59, 275, 121, 3);
					g.fillRect(60, 276, animTick, 2);
                    BattleEngine.drawText(g, "\u514d\u8d39\u4e0b\u8f7d", 2, 318, 36);
                    BattleEngine.drawText(g, returnLabel, 238, 318, 40);
                    return;
                }
                break;

            case 101: 
                // Once exiting is set, state 101 draws nothing.
                if(!exiting)
                {
                    engine.showDialog(exitMessage, 248, 0, false);
                    engine.drawBanners(true, true);
                    break;
                }
                break;

            case 103: 
                BattleEngine.fillRectColor(0x2d90ff, 0, 0, 240, 320);
                g.setColor(0xffc300);
                BattleEngine.drawText(g, "\u6e38\u620f\u6682\u505c", 120, 158, 33);
                BattleEngine.drawText(g, "\u63090\u952e\u7ee7\u7eed\u6e38\u620f", 120, 162, 17);
                break;

            case 20:
                BattleEngine.fillRectColor(0, 0, 0, 240, 320);
                engine.drawString("\u5c0f\u63d0\u793a", 120, 20, 17, 9, 0);
                engine.drawWrappedText(engine.hintText, 120, 43, 198, 0, 17, 20, 0);
                // Passing true for loading also sets the session mode to 4 on every paint of this
                // screen.
                drawProgressBar(30, 282, 180, 60, dialogTimer, true);
                break;

            case 30:
                engine.paintGame(g);
                break;

            case 0:
                // The splash advances inside paint, one step per repaint, because run does no work
                // for state 0. splashImages is recreated here whenever a phase has set it to null.
                if(splashImages == null)
                    splashImages = new Image[2];
                // First phase, while splashStep is negative: frame 0 loads two images, frames 1 to
                // 11 reveal the second through a clip 10 px wider each frame, frames 12 to 19 show
                // both, and frame 20 starts the second phase.
                if(splashStep < 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect( 0, 0, 240, 320);
                    if(splashFrame == 0)
                    {
                        splashImages[0] = BattleEngine.loadImageSafe("splogo/monternet");
                        splashImages[1] = BattleEngine.loadImageSafe("splogo/slogan");
                    } else
                    if(splashFrame >= 20)
                    {
                        splashStep = 0;
                        splashImages = null;
                        splashFrame = 0;
                    } else
                    if(splashFrame >= 12)
                    {
                        engine.drawImage(splashImages[0], 120, 158, 33, 0);
                        engine.drawImage(splashImages[1], 120, 161, 17, 0);
                    } else
                    {
                        // (240 - width) >> 1 centers the image horizontally; a 100-wide image
                        // lands at x 70.
                        g.setClip(240 - splashImages[1].getWidth() >> 1, 161, splashFrame * 10, 20);
                        engine.drawImage(splashImages[1], 240 - splashImages[1].getWidth() >> 1, 161, 20, 0);
                    }
                    splashFrame++;
                    g.setClip(0, 0, 240, 320);
                } else
                {
                    // Second phase: steps 0 to 9 show one image on white and steps 10 to 21
                    // another on black. Step 22 loads the two engine icons if not yet loaded and
                    // moves to the music prompt, state 1. The increment below then leaves
                    // splashStep at 1.
                    if(splashStep >= 0 && splashStep < 10)
                    {
                        if(splashStep == 0)
                        {
                            BattleEngine.graphics = g;
                            splashImages[0] = BattleEngine.loadImageSafe("splogo/qq");
                        }
                        g.setColor(0xffffff);
                        g.fillRect( 0, 0 , 240, 320);
                        engine.drawImage(splashImages[0], 120, 160, 3, 0);
                    } else
                    if(splashStep >= 10 && splashStep < 22)
                    {
                        if(splashStep == 10)
                        {
                            splashImages[0] = null;
                            splashImages[1] = BattleEngine.loadImageSafe("cwa");
                        }
                        g.setColor(0);
                        g.fillRect( 0, 0, 240, 320);
                        engine.drawImage(splashImages[1], 120, 160, 3, 0);
                    } else
                    if(splashStep == 22)
                    {
                        splashImages = null;
                        splashFrame = 0;
                        if(null == engine.icons)
                        {
                            engine.icons = new Image[2];
                            for(byte index = 0; index < engine.icons.length; index++)
                                engine.icons[index] = engine.loadImageFile("other/other", 12 + index);

                        }
                        state = 1;
                        BattleEngine.graphics = g;
                        splashStep = 0;
                    }
                    splashStep++;
                }
                g.setClip(0, 0, 240, 320);
                break;

            case 1:
                BattleEngine.fillRectColor(0, 0, 0, 240, 320);
                engine.drawString("\u662f\u5426\u6253\u5f00\u97f3\u4e50", 120, 142, 17, 0, 0);
                engine.drawString("\uff08\u5173\u95ed\u58f0\u97f3\u6e38\u620f\u66f4\u6d41\u7545\uff09", 120, 160, 17, 5, 0);
                engine.drawString("\u5426", 236, 317, 40, 0, 0);
                engine.drawString("\u662f", 4, 317, 36, 0, 0);
                break;
            }
        }
        catch(Exception exception) { return; }

    }

    /**
     * Draws one page of textLines, pageSize rows 20 px apart from startY, and sets pageCount for
     * paging. pageIndex picks the page: with pageSize 8 and pageIndex 1, rows 8 to 15 are drawn,
     * fewer if the list is shorter.
     */
    private void drawTextList(Graphics graphics, StringBuffer[] textLines, int pageSize, int x, int startY, int anchor, boolean withIcons)
    {
        byte pageStart = (byte)(pageSize * pageIndex);
        for(byte i = pageStart; i < pageStart + pageSize && i < textLines.length; i++)
        {
            boolean hasIcon = false;
            // A line that starts with iconPrefix carries a number ending at the next "-".
            // That number picks icon 70 plus n, and the number is dropped from the text. For
            // example, "   -3-abc" draws icon 73 and the text "   --abc".
            if(withIcons && textLines[i].toString().length() >= iconPrefix.length() && textLines[i].toString().substring(0, iconPrefix.length()).equals(iconPrefix))
            {
                int icon = Integer.parseInt(textLines[i].toString().substring(iconPrefix.length(), textLines[i].toString().indexOf("-", iconPrefix.length())));
                engine.drawUiRect(4, icon + 70, x, startY + (i - pageStart) * 20 + 4, anchor, 0);
                hasIcon = true;
            }
            // When an icon was drawn, the text keeps the prefix and resumes at the "-" that ended
            // the number.
            engine.drawString(hasIcon ? iconPrefix + textLines[i].toString().substring(textLines[i].toString().indexOf("-", iconPrefix.length())) : textLines[i].toString(), x, startY + (i - pageStart) * 20, anchor, 0, 0);
        }

        // pageCount is the rounded-up quotient: 20 lines at 8 per page give 2 + 1 = 3 pages, shown
        // as "1/3". A list that fits on one page draws no page marker.
        if(textLines.length > pageSize)
        {
            pageCount = (byte)(textLines.length / pageSize + (textLines.length % pageSize != 0 ? 1 : 0));
            engine.drawString((pageIndex + 1) + "/" + pageCount, 120, 318, 33, 0, 0);
            engine.drawPageArrows(66, 308, 108, true, true);
        } else
        {
            pageCount = 1;
        }
    }

    /**
     * Clears the held key and repeat delay so nothing fires on return, then stops music and pauses
     * the engine. Gameplay goes to state 100 unless engine.eventId is -40. The title menu (11) and
     * menu screens (60) go to the pause screen 103, with resumeState recording the way back.
     */
    protected final void hideNotify()
    {
        engine.accessRecord(0, null, 4);
        keyHeld = false;
        repeatDelay = 0;
        if(state == 30 && engine.eventId != -40)
            state = 100;
        else
        if(state == 11)
        {
            resumeState = 11;
            state = 103;
        } else
        if(state == 60)
        {
            resumeState = 60;
            state = 103;
        }
        if(musicOn)
            stopMusic();
        engine.pause();
    }

    protected final void showNotify()
    {
        // Returning from state 100 resumes play directly. Unless eventId is already 127, it is
        // moved into resumeState and replaced by 127. Other states restart the current track,
        // except the pause screen, which does so on KEY_NUM0, and eventId 24.
        if(state == 100)
        {
            state = 30;
            if(engine.eventId != 127)
            {
                resumeState = engine.eventId;
                engine.eventId = 127;
            }
        } else
        if(state != 103 && music != null && musicOn && engine.eventId != 24)
            playTrack(music.currentId, true);
    }

    // Number keys 2/8/4/6 act as directions, the fire key as 5
    protected final void keyPressed(int i)
    {
        if(i == KEY_NUM2)
            i = -1;
        else
        if(i == KEY_NUM8)
            i = -2;
        else
        if(i == KEY_NUM4)
            i = -3;
        else
        if(i == KEY_NUM6)
            i = -4;
        else
        if(i == -5)
            i = KEY_NUM5;
        // Only the latest key is kept; the frame loop reads it on its next pass.
        keyHeld = true;
        keyCode = i;
    }

    /**
     * Resets the timers and enters state 20 with a random hint, painted at once. It then creates a
     * BackgroundTask with mode 3, which state 20 waits on through engine.loadStep.
     */
    public final void showLoadingHint()
    {
        BattleEngine.session.timer = 0;
        dialogTimer = 0;
        state = 20;
        loadHint();
        refresh();
        new BackgroundTask(engine, 3);
    }

    /**
     * Reads hint.t from position 0 into lines and keeps the one at index
     * BattleEngine.randomInt(lines.length).
     */
    private void loadHint()
    {
        engine.readPos = 0;
        StringBuffer lines[] = engine.readStrings(engine.readResource("data/other/hint.t", -1, false));
        engine.hintText = lines[BattleEngine.randomInt(lines.length)].toString();
    }

    /**
     * fromGame decides where key -7 returns. All lines of about.t are appended to the first, so
     * setText receives the file as one string.
     */
    final void showAbout(boolean fromGame)
    {
        state = 60;
        subState = 4;
        aboutReturn = fromGame;
        pageIndex = 0;
        pageCount = 1;
        BattleEngine.menuItems = null;
        engine.readPos = 0;
        StringBuffer lines[] = engine.readStrings(engine.readResource("data/about.t", -1, false));
        for(int i = 1; i < lines.length; i++)
            lines[0].append(lines[i]);

        engine.setText(lines[0].toString(), 204, 0);
    }

    /**
     * Proceeds only if engine.accessRecord(0, null, 5) returns null; otherwise it shows a message
     * and leaves the state alone. saveData[0] is set to -1, the value the menu treats as no save.
     * Loading then runs as a BackgroundTask with mode 0, and the session gets its starting step,
     * offset and active flag.
     */
    public final void newGame()
    {
        if(engine.accessRecord(0, null, 5) == null)
        {
            System.gc();
            splashImages = null;
            engine.saveData = engine.accessRecord(7, null, 1);
            engine.saveData[0] = -1;
            splashImages = null;
            BattleEngine.menuItems = null;
            System.gc();
            BattleEngine.session.timer = 0;
            dialogTimer = 0;
            state = 20;
            loadHint();
            refresh();
            new BackgroundTask(engine, 0);
            BattleEngine.session.step = 0;
            BattleEngine.session.offsetY = 176;
            BattleEngine.session.active = true;
        } else
        {
            engine.showMessage("\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff01", -1);
        }
    }

    /**
     * Releasing a key ends input handling and resets repeats, so the next press acts at once and
     * the rate starts again at 8 frames.
     */
    protected final void keyReleased(int i)
    {
        keyHeld = false;
        repeatDelay = 0;
        repeatRate = 8;
    }

    /**
     * Returns false when a held key may act, then arms repeatDelay with repeatRate and shortens
     * the rate down to 1. Holding a key thus acts after gaps of 8, 7, 6 frames and so on, until it
     * acts every frame.
     */
    public final boolean tickRepeat()
    {
        if(repeatDelay == 0)
        {
            repeatDelay = repeatRate;
            if(repeatRate > 1)
                repeatRate--;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Resets the session and sets state 11 so the next frame opens the title menu. The intro
     * animation is loaded from data/cg/0 only when cgScene is null; later calls just rewind frame
     * and step to 0.
     */
    public final void loadCg()
    {
        BattleEngine.session.reset();
        state = 11;
        if(cgScene == null)
        {
            byte data[] = engine.readResource("data/cg/0.data", -1, false);
            engine.readPos = 0;
            // readPos is reset after readResource, so the three reads below start at the beginning
            // of data.
            cgScene = TileMap.create(engine.loadImage("data/cg/0"), engine.readShortGrid(data, 2), engine.readShortCube(data, 2), engine.readShortCube(data, 2));
        }
        cgFrame[0] = 0;
        cgStep[0] = 0;
    }

    /**
     * Draws the save/load card. With saving set it uses live values (current map, engine.gold).
     * Otherwise they come from saveData: byte 0 is the place index, bytes 1 to 4 the gold as a
     * little-endian int, byte 8 the hero bitmask.
     */
    public final void drawSaveLoad(boolean saving)
    {
        engine.drawPanel(74, 47, 92, 28);
        engine.drawString(saving ? "\u4fdd\u5b58\u8fdb\u5ea6" : "\u8bfb\u53d6\u8fdb\u5ea6", 120, 61, 3, 18, 0);
        engine.drawPanel(8, 80, 224, 102);
        engine.drawPanel(8, 182, 224, 50);
        // Slot s, drawn only when bit s of saveData[8] is set, appears at x 25 + 65s with its
        // level below.
        for(byte slot = 2; slot >= 0; slot--)
            if((engine.saveData[8] & 1 << slot) != 0)
            {
                engine.drawPortrait(slot, 25 + slot * 65, 90, 60, 65, true);
                engine.drawString(BattleEngine.heroes[slot].getLevel() + "\u7ea7", 25 + slot * 65 + 30, 158, 17, 0, 0);
            }

        engine.drawString("\u5730\u70b9:" + (saving ? engine.placeNames[BattleEngine.session.mapIndex] : engine.placeNames[engine.saveData[0]]), 120, 205, 33, 0, 0);
        int money = engine.gold;
        if(!saving)
            money = (engine.saveData[4] & 0xff) << 24 | (engine.saveData[3] & 0xff) << 16 | (engine.saveData[2] & 0xff) << 8 | engine.saveData[1] & 0xff;
        // Centers the gold digits by subtracting half their measured width from 120.
        engine.drawCharRow(money + "", 120 - engine.measureCharRow(money + "", 2) / 2, 227, 0, 2);
        // The bar appears only once engine.progress is above 0, scaled against a maximum of 10.
        if(engine.progress > 0)
            drawProgressBar(60, 290, 120, 10, engine.progress, false);
    }

    public final void drawProgressBar(int x, int y, int width, int max, int value, boolean loading)
    {
        // The fill width is the value scaled to the inner width width - 4 against max. With width
        // 180 and max 60, a value of 30 fills 88 px.
        int fill = BattleEngine.scaleValue(value, width - 4, max);
        BattleEngine.fillRectColor(0x561e00, x, y - 2, width, 8);
        BattleEngine.fillRectColor(0x8a5001, x + 2, y, width - 4, 4);
        BattleEngine.fillRectColor(0xdaa50c, x + 2, y, fill, 4);
        // Drawing the bar with loading set also forces the session into mode 4.
        if(loading && BattleEngine.session != null)
            BattleEngine.session.mode = 4;
    }

    /**
     * Volume cycles 30, 60, 90, 0. Adding 30 to 90 exceeds 90 and wraps to 0, which turns music
     * off and stops it; any other level turns it on. keyHeld is cleared so one press steps once.
     */
    private void stepVolume()
    {
        musicVolume += 30;
        if(musicVolume > 90)
            musicVolume = 0;
        if(musicVolume == 0)
        {
            musicOn = false;
            stopMusic();
        } else
        {
            musicOn = true;
        }
        music.volume = musicVolume;
        keyHeld = false;
    }

    /**
     * musicPlaying keeps the result of the last play or stop, which the loop checks before
     * starting a pending track.
     */
    final void playTrack(int id, boolean forceStop){ if(musicOn && music != null){ musicPlaying = music.play(id, music.trackIds[id], forceStop); } }

    final void stopMusic(){ if(music != null) musicPlaying = music.stop(); }

    /**
     * serviceRepaints waits for the pending paint, so the screen is drawn before the caller goes
     * on.
     */
    final void refresh(){ repaint(); serviceRepaints(); }
	
	/**
	 * Opens subState 8. It loads three icons, two rows of three buttons and one arrow image from
	 * recommend/, and sets one text block per icon. A failed load prints its trace and leaves the
	 * remaining images unloaded.
	 */
	private void showRecommend(byte unused){
		state = 60;
		subState = 8;
		animFrame = 0;
		animTick = 0;
		recommendIcons = new Image[3];
		recommendButtons = new Image[2][3];
		returnLabel = "返回";
		try{
			for(int i = 0; i < 3; i++)
				recommendIcons[i] = engine.loadImage("recommend/" + i);
			for(int i = 3; i < 5; i++)
			{
				for(int j = 0; j < 3; j++)
					recommendButtons[i - 3][j] = engine.loadImage("recommend/" + i + "_" + j);
			}

			returnButton = engine.loadImage("recommend/5");
		}catch(Exception exception){ exception.printStackTrace(); }
		// Row n belongs to icon n; paint draws every line of the row chosen by animFrame.
		recommendTexts = new String[][] {
			{
			"反恐特警3", "看尽警匪恩怨", "激享火爆枪战！", "免费下载（不含通信费）"
			}, {
			"鬼王觉醒，世界危机", "危机来临，谁来救世", "天才贵公子的冒险之旅", "召集伙伴们即刻出发！", "免费下载（不含通信费）"
			}, {
			"动作手游巅峰之作!", "神兵谱与水浒英雄的渊源!", "快意情仇，英雄气概!", "传奇在你的手中一触即发!", "免费下载（不含通信费）"
			}
		};
	}
	
	/**
	 * frameStart and frameTime time one loop pass for the 60 ms pacing.
	 */
	private long frameStart = 0;
	private long frameTime = 0;
	/**
	 * splashFrame counts first-phase splash frames; splashStep starts at -1 so that phase runs
	 * first.
	 */
	private byte splashFrame;
	private byte menuTrack = 0;
	/**
	 * Marks text lines that carry an icon number in drawTextList.
	 */
	private String iconPrefix = "   -";
	/**
	 * State restored from the pause screen; showNotify also stores engine.eventId here.
	 */
	int resumeState = 0;
	private String exitMessage = "\u786e\u5b9a\u9000\u51fa\u672c\u6e38\u620f?";
	private boolean aboutReturn = false;
	private int splashStep = -1;
	Image[] splashImages = null;

    public static GameCanvas instance;
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    RPGMIDlet midlet;
    BattleEngine engine;
    /**
     * 0 splash, 1 music prompt, 10 intro load, 11 title menu, 20 loading hint, 30 gameplay, 60
     * menu screens, 100 hidden during play, 101 exit confirmation, 103 pause.
     */
    int state;

    /**
     * Selects the screen within state 60: 0 title, 1 load preview, 2 new-game prompt, 4 about, 5
     * text page, 8 and 9 extra screens.
     */
    private int subState;
    private boolean exiting = false;
    /**
     * keyHeld and keyCode are static, written by key events and read by the loop.
     */
    static boolean keyHeld;
    /**
     * repeatDelay counts frames until a held key may act again; repeatRate is the next delay,
     * reset to 8 on release.
     */
    private byte repeatDelay = 0;
    private byte repeatRate = 8;
    static int keyCode;
    static int frameCount = 0;
    MusicPlayer music;
    boolean musicOn = false;
    private boolean musicPlaying = true;
    /**
     * Steps by 30 up to 90, with 0 meaning music off.
     */
    byte musicVolume = 30;
    /**
     * Paging state for drawTextList, reset whenever a text screen opens.
     */
    private byte pageCount = 0;
    private byte pageIndex = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private TileMap cgScene;
    /**
     * One-element arrays: nothing here advances cgFrame[0], so the end-of-animation checks rely on
     * drawAnimation updating it through the array.
     */
    private short cgFrame[] = new short[1];
    private short cgStep[] = new short[1];
    /**
     * Runs from 0 to 61 on the loading screen and drives its progress bar.
     */
    int dialogTimer = 0;
	/**
	 * animFrame, animTick, bobOffset and bobReverse animate subState 8 and are advanced only by
	 * run.
	 */
	private byte animFrame = 0;
	private int animTick = 0;
	private int bobOffset = 0;
	private boolean bobReverse = false;
	private Image[] recommendIcons;
	private Image[][] recommendButtons;
	private Image returnButton;
	private Image splashImage;
	private String[][] recommendTexts;
	private String returnLabel;
}
