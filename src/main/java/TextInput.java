// key event queue with optional multi-tap text entry

public final class TextInput {


  /**
   * Set by readChar from the kind lane: 0 for a press, 1 for a release.
   */
  public byte eventType;

  // char just decoded
  private char currentChar;

  /**
   * -1 matches no digit, so the first multi-tap always begins a new character.
   */
  private int lastKey = -1;


  private boolean acceptingKeys = true;


  private boolean acceptingReleases = true;

  // events queued
  public boolean hasPending = false;


  /**
   * Created by setMultiTap(true) and cleared by setKeyMap; cycleMultiTap writes into it.
   */
  public StringBuffer text;

  // rows: digit -> its char set
  private char[][] keyMap;

  // read cursor
  private short readIndex;

  // write cursor
  private short writeIndex;

  // event lane
  private byte[] kindBuffer;

  // char lane
  private char[] charBuffer;

  // multi-tap entry
  private boolean multiTap = false;
  // capacity
  private int maxLength = 0;
  // rotation step
  private int tapIndex = 0;

  // timestamp
  private long lastTapTime;


  /** builds the key map from a caret-delimited spec (one row per digit 0-9). */
  public TextInput(String spec) {
    setKeyMap(spec);
  }


  private void setKeyMap(String spec) {
    char[][] rows = new char[10][];
    // The spec must split into at least ten parts, one per digit row; the * and # keys map to 10
    // and 11 and so fall outside keyMap.
    String[] parts = MainCanvas.splitCaret(spec, '^');
    for (int i = 0; i < rows.length; i++) {
      String part = parts[i];
      rows[i] = new char[part.length()];
      if (part != null) {
        for (int charIndex = 0; charIndex < part.length(); charIndex++) {
          rows[i][charIndex] = part.charAt(charIndex);
        }
      } else {
        rows[i] = new char[0];
      }
    }
    keyMap = rows;
    writeIndex = 0;
    readIndex = 0;
    // Both lanes are 60-slot rings sharing the same cursors, and both cursors wrap to 0 at the
    // end.
    kindBuffer = new byte[60];
    charBuffer = new char[60];
    hasPending = false;
    multiTap = false;
    tapIndex = 0;
    text = null;
  }


  public final synchronized void reset() {
    // Discards queued events by catching the read cursor up to the write cursor.
    readIndex = writeIndex;
    hasPending = false;
  }


  public final synchronized char readChar() {
    if (!hasPending) {
      // '\b' signals an empty queue, the same value Mid.keyChar uses for no character.
      return '\b';
    }
    eventType = kindBuffer[readIndex];
    currentChar = charBuffer[readIndex];
    readIndex++;
    if (readIndex == charBuffer.length) {
      readIndex = 0;
    }
    // Equal cursors mean the queue is empty.
    hasPending = readIndex != writeIndex;
    return currentChar;
  }


  public final synchronized void onKeyPressed(int key) {
    if (!acceptingKeys) {
      return;
    }
    // In multi-tap mode, presses edit text instead of being queued.
    if (multiTap) {
      cycleMultiTap(key);
      return;
    }
    int digit;
    if ((digit = keyToDigit(key)) != -1) {
      // The digit indexes the key's own character, so '*' gives 10 and queues '*'.
      enqueue((byte) 0, "0123456789*#".charAt(digit));
      return;
    }
    char ch;
    if ((ch = Mid.keyChar(key)) != '\b') {
      enqueue((byte) 0, ch);
    }
  }


  public final synchronized void onKeyReleased(int key) {
    // Releases are dropped while multi-tap is on.
    if (!acceptingReleases | multiTap) {
      return;
    }
    int digit;
    if ((digit = keyToDigit(key)) != -1) {
      enqueue((byte) 1, "0123456789*#".charAt(digit));
      return;
    }
    char ch;
    if ((ch = Mid.keyChar(key)) != '\b') {
      enqueue((byte) 1, ch);
    }
  }


  private synchronized void cycleMultiTap(int key) {
    int digit;
    if ((digit = keyToDigit(key)) != -1) {
      long currentTimeMillis = System.currentTimeMillis();
      if (digit >= 0 && digit < keyMap.length && keyMap[digit].length > 0) {
        // A new character starts on a different key, after 1000 ms or more since the last tap, or
        // when the row has a single character. Otherwise the last character is replaced by the
        // next one in the row, so three quick taps on a row "abc" give a, b, then c, and a fourth
        // wraps back to a.
        if (digit != lastKey || lastTapTime + 1000L <= currentTimeMillis || keyMap[digit].length <= 1) {
          tapIndex = 0;
          // When full, the last character is removed so the new one replaces it: with maxLength 3
          // and "abc", the text becomes "ab" and then gets the new character.
          if (text.length() >= maxLength) {
            text.deleteCharAt(maxLength - 1);
          }
        } else {
          if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
          }
          tapIndex = (tapIndex + 1) % keyMap[digit].length;
        }
        text.append(keyMap[digit][tapIndex]);
        lastTapTime = currentTimeMillis;
        lastKey = digit;
      }
      return;
    }
    char ch;
    if ((ch = Mid.keyChar(key)) != '\b') {
      enqueue((byte) 0, ch);
    }
  }


  /**
   * Maps digit keys to 0-9, '*' to 10 and '#' to 11, and any other key to -1.
   */
  private static int keyToDigit(int key) {
    switch (key) {
      case '0':
        return 0;
      case '1':
        return 1;
      case '2':
        return 2;
      case '3':
        return 3;
      case '4':
        return 4;
      case '5':
        return 5;
      case '6':
        return 6;
      case '7':
        return 7;
      case '8':
        return 8;
      case '9':
        return 9;
      case '*':
        return 10;
      case '#':
        return 11;
      default:
        return -1;
    }
  }


  private void enqueue(byte kind, char ch) {
    kindBuffer[writeIndex] = kind;
    charBuffer[writeIndex] = ch;
    writeIndex++;
    if (writeIndex == charBuffer.length) {
      writeIndex = 0;
    }
    hasPending = true;
  }


  public final void setMultiTap(boolean multiTap, int maxLength) {
    this.multiTap = multiTap;
    this.maxLength = maxLength;
    // Each time multi-tap is enabled, text starts empty.
    if (this.multiTap) {
      text = new StringBuffer();
    }
  }
}
