/*
 * Runs modal popups (splash, dialogs, text and password prompts, a loading screen and list
 * screens) on the caller's thread. The static entry points store the new instance in
 * MainCanvas.popup or MainCanvas.overlay, where the canvas can paint it. They then block in
 * runLoop, read result, clear the field and collect garbage. The constructor works out the layout
 * from mode and kind. Text modes wrap the text into lines and decide whether it scrolls, while
 * modes 4, 5 and 7 hand row heights to the canvas list. runLoop advances logic in 30 ms steps,
 * repaints, then drains key events that set result or stop the loop. parent keeps the overlay that
 * was showing before, so back keys can restore it.
 */
import javax.microedition.lcdui.Graphics;

public final class PromptScreen {
    private char[] text;
    private char[] title;
    private MainCanvas canvas;
    private BitmapFont textRenderer;
    private int kind;
    private int state;
    private int result = 0;
    public int mode = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int width = 0;
    private int height = 0;
    private int top = 0;
    private int bottom = 0;
    private int arrowSpan = 0;
    private int arrowStep = 0;
    private int contentX = 0;
    private int contentY = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int scrollDir = -1;
    private boolean running;
    private boolean listScrollable = false;

    private int inputY = 0;
    private short[][] lines;
    private int scrollOffset = 0;
    private int visibleRows = 0;
    private boolean scrollable = false;
    private StringBuffer maskedText;
    private long maskCountdown;
    /**
     * Static, so runLoop compares the input against the limit set by the most recent prompt call.
     */
    private static int maxLength;
    private PromptScreen parent;

    /**
     * Opens a full-screen mode 9 popup that ends once MainCanvas.isGreater reports false for the
     * canvas width and height. No key sets result in mode 9, so this returns 0.
     */
    public static int runSplash(int unused1, int unused2, char[] text, char[] title,
                                BitmapFont fnt, MainCanvas canvas, int unused3) {
        MainCanvas.popup = new PromptScreen(9, 0, text, title, fnt, canvas, -1);
        MainCanvas.popup.runLoop();
        int result = MainCanvas.popup.result;
        MainCanvas.popup = null;
        System.gc();
        return result;
    }

    /**
     * Returns 1 when mode 1 is confirmed and 2 when it is cancelled; other modes leave 0. The null
     * check matters because a nested runDialog started from a key handler ends by nulling overlay,
     * and in that case this returns 0.
     */
    public static int runDialog(int mode, int unused, char[] text, char[] title,
                                BitmapFont fnt, MainCanvas canvas, int state) {
        MainCanvas.overlay = new PromptScreen(mode, 1, text, title, fnt, canvas, state);
        MainCanvas.overlay.runLoop();
        int result = 0;
        if (MainCanvas.overlay != null) result = MainCanvas.overlay.result;
        MainCanvas.overlay = null;
        System.gc();
        return result;
    }

    /**
     * Clears the shared key input before showing the prompt. The prompt starts with soft-key state
     * 4. The typed text is returned whether the prompt was confirmed or closed by backspace on
     * empty input.
     */
    public static String promptText(char[] text, char[] title, BitmapFont fnt,
                                    MainCanvas canvas, int maxChars, int inputType) {
        maxLength = maxChars;
        MainCanvas.keyInput.setMultiTap(true, inputType);
        if (MainCanvas.keyInput.text.length() > 0)
            MainCanvas.keyInput.text.delete(0, MainCanvas.keyInput.text.length());
        MainCanvas.overlay = new PromptScreen(3, 2, text, title, fnt, canvas, 4);
        MainCanvas.overlay.runLoop();
        MainCanvas.keyInput.setMultiTap(false, 0);
        MainCanvas.overlay = null;
        System.gc();
        return MainCanvas.keyInput.text.toString();
    }

    /**
     * Same flow as promptText, but mode 8 shows the input masked.
     */
    public static String promptPassword(char[] text, char[] title, BitmapFont fnt,
                                         MainCanvas canvas, int maxChars, int inputType) {
        maxLength = maxChars;
        MainCanvas.keyInput.setMultiTap(true, inputType);
        if (MainCanvas.keyInput.text.length() > 0)
            MainCanvas.keyInput.text.delete(0, MainCanvas.keyInput.text.length());
        MainCanvas.overlay = new PromptScreen(8, 2, text, title, fnt, canvas, 4);
        MainCanvas.overlay.runLoop();
        MainCanvas.keyInput.setMultiTap(false, 0);
        MainCanvas.overlay = null;
        System.gc();
        return MainCanvas.keyInput.text.toString();
    }

    /**
     * Skips runLoop: the overlay is painted once, then the caller blocks until the worker thread
     * finishes. Any throwable, including an interrupt from join, is rethrown unchecked.
     */
    public static void runLoading(char[] text, char[] title, BitmapFont fnt,
                                   Thread thread, MainCanvas canvas) {
        try {
            MainCanvas.overlay = new PromptScreen(2, 1, text, title, fnt, canvas, -1);
            canvas.repaint();
            canvas.serviceRepaints();
            thread.join();
            MainCanvas.overlay = null;
            System.gc();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private PromptScreen(int mode, int type, char[] text, char[] title, BitmapFont fnt,
                          MainCanvas canvas, int state) {
        this.mode = mode;
        this.kind = type;
        this.text = text;
        this.title = title;
        // The byte cast keeps only the low 8 bits, so -1 stays -1 and values above 127 wrap.
        this.state = (byte) state;
        this.textRenderer = fnt;
        this.canvas = canvas;
        // The constructor runs before the entry point assigns overlay, so this captures the
        // overlay that was showing before.
        this.parent = MainCanvas.overlay;
        this.scrollable = false;

        // Four values handed to the canvas list; index 3 is treated as a height by the checks
        // below.
        int[] listBounds = null;
        if (mode == 4 || mode == 5) {
            listBounds = new int[4];
            listBounds[0] = 0;
            listBounds[1] = 20;
            listBounds[2] = 240;
            listBounds[3] = 280;
        } else if (mode == 7) {
            listBounds = new int[4];
            listBounds[0] = 0;
            listBounds[1] = 22;
            listBounds[2] = 240;
            listBounds[3] = 274;
        }

        // Kind 0 uses the whole screen. Kinds 1 and 2 start below the 20 px title bar and are
        // inset 2 px from each side.
        switch (type) {
            case 0:
                offsetX = 0;
                offsetY = 0;
                break;
            case 1:
                offsetX = 2;
                offsetY = 20;
                break;
            case 2:
            case 6:
                offsetX = 2;
                offsetY = 20;
                break;
            default:
                break;
        }

        // For kind 1 this gives width 236, height 280, top 22, bottom 298, contentX 4, contentY
        // 29, contentWidth 232 and contentHeight 280-4-10-4 = 262. The 10 px is room for the two
        // scroll triangles.
        if (mode != 4 && mode != 5 && mode != 7) {
            width = 240 - (offsetX << 1);
            height = 320 - offsetY - 20;
            top = offsetY + 2;
            bottom = offsetY + height - 2;
            arrowStep = 5;
            arrowSpan = arrowStep << 1;
            contentX = offsetX + 2;
            contentY = top + arrowStep + 2;
            contentWidth = width - 4;
            contentHeight = height - 4 - (arrowStep << 1) - 4;
            // Wraps a sixteenth narrower than the content area: for width 232 that is 232-14 =
            // 218.
            lines = this.textRenderer.splitLines(this.text, contentWidth - (contentWidth >> 4));
            // No spacing follows the last line, e.g. 3 lines with lineHeight 14 and lineSpacing 2
            // give 3*16-2 = 46.
            int textBlockHeight = lines.length * (this.textRenderer.lineHeight + this.textRenderer.lineSpacing)
                                   - this.textRenderer.lineSpacing;
            scrollDir = -1;
            if (textBlockHeight > contentHeight) scrollable = true;
            // Whole rows only: 262/16 = 16.
            visibleRows = contentHeight / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing);
            switch (type) {
                case 2:
                    // Centers the text plus an 8 px gap and the 16 px input box vertically. With
                    // contentHeight 262 and a 46 px text block, contentY moves down (262-46-24)/2
                    // = 96.
                    contentY += (contentHeight - textBlockHeight - 16 - 8) >> 1;
                    inputY = contentY + textBlockHeight + 8;
                    if (mode == 8) {
                        maskedText = new StringBuffer();
                        // Paint lowers this by 1000 each time it finds the last typed character
                        // unchanged and still visible. After 51 such paints it drops below zero,
                        // and the next paint masks that character.
                        maskCountdown = 50000L;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (this.mode == 4 && this.mode != 5) {
            int totalHeight = 0;
            int[] rowHeights;
            // Players ranked 5 or better get one 53 px row for each score, or for each rank
            // position if there are fewer scores than the rank.
            if (MainCanvas.playerRank <= 5) {
                int total = MainCanvas.highScores.length;
                if (MainCanvas.highScores.length < MainCanvas.playerRank)
                    total = MainCanvas.playerRank;
                rowHeights = new int[total];
                for (int i = 0; i < total; i++) {
                    rowHeights[i] = 53;
                    totalHeight += 53;
                }
            } else if (MainCanvas.playerRank == 6) {
                rowHeights = new int[6];
                for (int i = 0; i < 6; i++) {
                    rowHeights[i] = 44;
                    totalHeight += 44;
                }
            } else {
                // Players ranked below 6 get seven rows: five of 42 px, a 14 px row and a last 42
                // px row, 266 px in all.
                rowHeights = new int[7];
                for (int i = 0; i < 5; i++) {
                    rowHeights[i] = 42;
                    totalHeight += 42;
                }
                rowHeights[5] = 14;
                totalHeight += 14;
                rowHeights[6] = 42;
                totalHeight += 42;
            }
            // The list scrolls by key only when its rows exceed the bounds height less 42. For 266
            // px against 280-42 = 238, it scrolls.
            if (totalHeight > listBounds[3] - 42) listScrollable = true;
            else listScrollable = false;
            this.canvas.setupList(listBounds, rowHeights, 0, false, 1, false);
            return;
        }

        if (this.mode == 5) {
            int[] rowHeights = new int[3];
            // Three 87 px rows, 261 px in total.
            for (int i = 0; i < 3; i++) rowHeights[i] = 87;
            this.canvas.setupListFull(listBounds, rowHeights, 0, false, 0, true, 1, -1);
            return;
        }

        if (this.mode == 7) {
            // Without online scores no canvas list is set up here.
            if (MainCanvas.onlineScores != null && MainCanvas.onlineScores.length > 0) {
                int[] rowHeights = new int[MainCanvas.onlineScores.length];
                for (int i = 0; i < MainCanvas.onlineScores.length; i++)
                    rowHeights[i] = 42;
                // Takes 56 px off the list height, leaving 218.
                listBounds[3] -= 56;
                this.canvas.setupList(listBounds, rowHeights, 0, false, 0, true);
            }
        }
    }

    public final void paint(Graphics g) {
        // The clip is reset before each section because the sections before narrow it.
        g.setClip(0, 0, 240, 320);
        if (kind == 0) {
            g.setColor(-16777216);
            // The splash fills the real canvas size, which may differ from 240 by 320.
            if (mode == 9) {
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            } else {
                g.fillRect(0, 0, 240, 320);
            }
        } else {
            MainCanvas.drawBackground(g);
        }

        // Title bar
        if (title != null && title.length != 0 && mode != 9) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-12375033);
            g.fillRect(0, 0, 240, 20);
            g.setColor(-1521393);
            g.drawLine(0, 20, 240, 20);
            textRenderer.drawStringBox(g, new String(title), 0, 0, 240, 20, 3);
        }

        // Content area
        g.setClip(contentX, contentY, contentWidth, contentHeight);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                if (scrollable) {
                    // Pixel scrolling: drawing starts at row scrollOffset/cellH, shifted up by the
                    // remainder, e.g. offset 37 with cellH 16 starts at row 2, 5 px up. Two extra
                    // rows cover the partly shown rows at the top and bottom edges.
                    int cellH = textRenderer.lineHeight + textRenderer.lineSpacing;
                    textRenderer.drawLines(g, text, lines, contentX,
                            contentY + 2 - (scrollOffset % cellH),
                            contentWidth, 1,
                            scrollOffset / cellH, visibleRows + 2);
                } else {
                    textRenderer.drawStringBox(g, new String(text), contentX, contentY, contentWidth, contentHeight, 3);
                }
                break;
            case 3:
                // fall through
            case 8:
                textRenderer.drawStringBox(g, new String(text), contentX, contentY + (textRenderer.lineSpacing >> 1),
                        contentWidth, contentHeight, 17);
                break;
            case 4:
                // fall through
            case 5:
                // fall through
            case 7:
                canvas.drawList(g);
                break;
            case 6:
                // Same pixel scrolling as above, drawn with the alternate line renderer and
                // without the 2 px top margin.
                int cellH = textRenderer.lineHeight + textRenderer.lineSpacing;
                textRenderer.drawLinesAlt(g, text, lines, contentX,
                        contentY - (scrollOffset % cellH),
                        contentWidth, 1,
                        scrollOffset / cellH, visibleRows + 2);
                break;
            case 9:
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                // The splash clips to, and wraps across, the full canvas width rather than the 240
                // px layout.
                int cellH2 = textRenderer.lineHeight + textRenderer.lineSpacing;
                textRenderer.drawLines(g, text, lines, contentX,
                        contentY + 2 - (scrollOffset % cellH2),
                        canvas.getWidth(), 1,
                        scrollOffset / cellH2, visibleRows + 2);
                break;
        }

        // Text input field
        g.setClip(0, 0, 240, 320);
        switch (mode) {
            case 3:
                g.drawRect(4, inputY, 231, 15);
                // The prompt in mode 3 shows the typed text as it is.
                if (MainCanvas.keyInput.text.toString().length() > 0) {
                    textRenderer.drawStringBox(g, MainCanvas.keyInput.text.toString(),
                            4, inputY, contentWidth, contentHeight, 17);
                }
                break;
            case 8:
                g.drawRect(4, inputY, 231, 15);
                String currentInput = MainCanvas.keyInput.text.toString();
                // maskedText mirrors the typed text on screen. Its length against the real text
                // length tells whether a character was deleted, appended or changed in place by
                // multi-tap.
                int cursorPos = maskedText.length();
                int inputLen = currentInput.length();
                // Drops one masked character per paint when the input got shorter.
                if (inputLen < cursorPos) {
                    if (maskedText.length() > 0) {
                        maskedText.deleteCharAt(cursorPos - 1);
                    }
                } else if (cursorPos + 1 == inputLen) {
                    if (maskedText.length() > 0) {
                        maskedText.deleteCharAt(cursorPos - 1);
                        maskedText.insert(cursorPos - 1, '*');
                    }
                    maskedText.append(currentInput.charAt(inputLen - 1));
                    maskCountdown = 50000L;
                } else if (maskCountdown < 0L) {
                    if (maskedText.length() > 0) {
                        maskedText.deleteCharAt(cursorPos - 1);
                        maskedText.insert(cursorPos - 1, '*');
                    }
                    maskCountdown = 50000L;
                } else if (maskedText.length() > 0 && maskedText.charAt(cursorPos - 1) != '*') {
                    if (maskedText.charAt(cursorPos - 1) != currentInput.charAt(inputLen - 1)) {
                        maskedText.deleteCharAt(cursorPos - 1);
                        maskedText.insert(cursorPos - 1, currentInput.charAt(inputLen - 1));
                        maskCountdown = 50000L;
                    } else {
                        maskCountdown -= 1000L;
                    }
                }
                if (maskedText.length() > 0) {
                    textRenderer.drawStringBox(g, maskedText.toString(), 4, inputY, contentWidth, contentHeight, 17);
                }
                break;
        }

        // Scroll indicators (triangles)
        if (scrollable) {
            g.setColor(-16777216);
            for (int i = 0; i < arrowStep; i++) {
                int span = arrowSpan - 2 * i;
                int left = (240 - span) >> 1;
                // top triangle
                g.drawLine(left, top + arrowStep - i - 1, left + span - 1, top + arrowStep - i - 1);
                // bottom triangle
                g.drawLine(left, bottom - arrowStep + i, left + span - 1, bottom - arrowStep + i);
            }
        }
        // The loading screen and the splash show no soft keys; the others label them from state.
        if (mode != 2 && mode != 9) {
            g.setClip(0, 0, 240, 320);
            MainCanvas.drawSoftKeys(g, state);
        }
    }

    /**
     * Backspace on empty input ends the prompt, so the same key also acts as back.
     */
    private void backspace() {
        if (MainCanvas.keyInput.text.length() > 0) {
            MainCanvas.keyInput.text.deleteCharAt(MainCanvas.keyInput.text.length() - 1);
        } else {
            running = false;
        }
    }

    private void scrollDown(int amount) {
        scrollOffset += 2;
        // Clamps at the last full page: with 20 lines, 16 visible rows and cellH 16, the offset
        // stops at 64. Each call moves 2 px.
        if (scrollOffset >= (lines.length - visibleRows) * (textRenderer.lineHeight + textRenderer.lineSpacing)) {
            scrollOffset = (lines.length - visibleRows) * (textRenderer.lineHeight + textRenderer.lineSpacing);
        }
        if (mode == 5) canvas.scrollByKey(scrollDir);
    }

    private void scrollUp(int amount) {
        scrollOffset -= 2;
        if (scrollOffset < 0) scrollOffset = 0;
        if (mode == 5) canvas.scrollByKey(scrollDir);
    }

    private void runLoop() {
        MainCanvas.keyInput.reset();
        MainCanvas.lastFrameTime = System.currentTimeMillis();
        MainCanvas.elapsedTime = 0;
        running = true;

        // Also stops when the canvas itself stops running.
        while (running && MainCanvas.running) {
            MainCanvas.frameRendered = false;
            MainCanvas.elapsedTime = (int) (MainCanvas.elapsedTime + MainCanvas.updateTimeDelta());

            // Fixed 30 ms logic steps; leftover time carries over in elapsedTime, so slow frames
            // run several steps in a row.
            while (MainCanvas.elapsedTime > 30 && running) {
                MainCanvas.frameRendered = true;
                // Mode 9 closes once isGreater reports false for the canvas width and height. In
                // other modes restartMusic is called on every step while isGreater reports true.
                if (!MainCanvas.isGreater(canvas.getWidth(), canvas.getHeight())
                        && mode == 9) {
                    running = false;
                } else if (MainCanvas.isGreater(canvas.getWidth(), canvas.getHeight())) {
                    if (mode != 9) canvas.restartMusic();
                }
                // scrollDir stays set between key events, so a held scroll key keeps moving the
                // text 2 px every 30 ms step until the next event clears it.
                if (scrollable) {
                    if (scrollDir == 1) {
                        scrollUp(2);
                    } else if (scrollDir == 2) {
                        scrollDown(2);
                    }
                }
                switch (mode) {
                    case 3:
                        // fall through
                    case 8:
                        // Picks the soft-key state from the input length, e.g. with maxLength 8:
                        // no characters give 4, three give 8, and eight give 9.
                        if (MainCanvas.keyInput.text.length() == 0) {
                            state = 4;
                        } else if (MainCanvas.keyInput.text.length() < maxLength) {
                            state = 8;
                        } else if (MainCanvas.keyInput.text.length() >= maxLength) {
                            state = 9;
                        }
                        break;
                }
                MainCanvas.elapsedTime -= 30;
            }

            // Repaints only when at least one logic step ran, which limits painting to the step
            // rate.
            if (MainCanvas.frameRendered) {
                canvas.repaint();
                canvas.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (MainCanvas.keyInput != null) {
                // Each event first clears scrollDir, so only a scroll key read in this pass sets
                // it again.
                while (MainCanvas.keyInput.hasPending) {
                    scrollDir = -1;
                    char key = MainCanvas.keyInput.readChar();
                    switch (MainCanvas.keyInput.eventType) {
                        case 0:
                            switch (key) {
                                case 0:
                                case 2:
                                case 53:
                                    switch (mode) {
                                        // state also gates the keys: confirm closes mode 0 only
                                        // with bit 1 set, and back, further below, needs bit 4.
                                        case 0:
                                            if ((state & 1) == 1) {
                                                running = false;
                                            }
                                            break;
                                        case 1:
                                            result = 1;
                                            running = false;
                                            break;
                                        case 3:
                                        case 8:
                                            result = 1;
                                            running = false;
                                            break;
                                        case 5:
                                            // A selected list item whose id is -1 ignores confirm.
                                            if (MainCanvas.listItems[MainCanvas.selectedItem].id != -1) {
                                                if (canvas.startChallenge()) {
                                                    running = false;
                                                } else {
                                                    running = false;
                                                    // Restores the previous overlay, then reopens a new
                                                    // mode 5 dialog. Its loop runs inside this key
                                                    // handler, so this screen's loop ends only after
                                                    // that dialog closes.
                                                    MainCanvas.overlay = parent;
                                                    runDialog(5, 1, " ".toCharArray(),
                                                            MainCanvas.strings[66].toCharArray(),
                                                            MainCanvas.font, canvas, 4);
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (mode) {
                                        case 0:
                                        case 4:
                                        case 5:
                                        case 6:
                                            // Back ends the screen and puts the previous overlay
                                            // back in place.
                                            if ((state & 4) == 4) {
                                                running = false;
                                                MainCanvas.overlay = parent;
                                            }
                                            break;
                                        case 1:
                                            result = 2;
                                            running = false;
                                            break;
                                        case 3:
                                        case 8:
                                            backspace();
                                            break;
                                        // Back from the mode 7 list closes it and opens a mode 5
                                        // dialog in its place.
                                        case 7:
                                            if ((state & 4) == 4) {
                                                running = false;
                                                MainCanvas.overlay = parent;
                                                runDialog(5, 1, " ".toCharArray(),
                                                        MainCanvas.strings[66].toCharArray(),
                                                        MainCanvas.font, canvas, 4);
                                            }
                                            break;
                                    }
                                    break;
                                case 5:
                                case 50:
                                    // scroll up
                                    if (scrollable) {
                                        scrollDir = 1;
                                        scrollUp(2);
                                    }
                                    // List modes pass scrolling to the canvas list; mode 4 does so
                                    // only when its rows overflow, as found in the constructor.
                                    if (mode == 5) canvas.scrollByKey(1);
                                    if (mode == 7) canvas.scrollByKey(1);
                                    if (mode == 4 && listScrollable) canvas.scrollByKey(1);
                                    break;
                                case 6:
                                case 56:
                                    // scroll down
                                    if (scrollable) {
                                        scrollDir = 2;
                                        scrollDown(2);
                                    }
                                    if (mode == 5) canvas.scrollByKey(0);
                                    if (mode == 7) canvas.scrollByKey(0);
                                    if (mode == 4 && listScrollable) canvas.scrollByKey(0);
                                    break;
                                case 9:
                                    // Backspace
                                    if (mode == 8 || mode == 3) {
                                        backspace();
                                    }
                                    break;
                            }
                            break;
                        // Event type 1 stops the continuous scrolling set by a scroll key.
                        case 1:
                            scrollDir = -1;
                            break;
                    }
                }
                MainCanvas.keyInput.eventType = -100;
            }
        }
        MainCanvas.keyInput.reset();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
