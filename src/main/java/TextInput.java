// key event queue with optional multi-tap text entry

public final class TextInput {


  public byte eventType;

  // char just decoded
  private char currentChar;

  /**
   * -1 means no previous tap, so the first tap always starts a new character.
   */
  private int lastKey = -1;


  private boolean acceptingKeys = true;


  private boolean acceptingTyped = true;

  // events queued
  public boolean hasPending = false;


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
    // Expects at least ten caret-separated parts, one for each digit key 0-9.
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
    // Ring buffers of 60 events; when full, the oldest unread events are overwritten without
    // notice.
    kindBuffer = new byte[60];
    charBuffer = new char[60];
    hasPending = false;
    multiTap = false;
    tapIndex = 0;
    text = null;
  }


  public final synchronized void reset() {
    // Drops every queued event by moving the read cursor up to the write cursor.
    readIndex = writeIndex;
    hasPending = false;
  }


  public final synchronized char readChar() {
    if (!hasPending) {
      // A backspace char is returned when the queue is empty; callers treat it as "no event".
      return '\b';
    }
    eventType = kindBuffer[readIndex];
    currentChar = charBuffer[readIndex];
    readIndex++;
    if (readIndex == charBuffer.length) {
      readIndex = 0;
    }
    // The queue is empty once the read cursor catches up with the write cursor.
    hasPending = readIndex != writeIndex;
    return currentChar;
  }


  public final synchronized void onKeyPressed(int key) {
    if (!acceptingKeys) {
      return;
    }
    if (multiTap) {
      cycleMultiTap(key);
      return;
    }
    int digit;
    if ((digit = keyToDigit(key)) != -1) {
      // '*' and '#' map to indices 10 and 11 of this string.
      enqueue((byte) 0, "0123456789*#".charAt(digit));
      return;
    }
    char ch;
    if ((ch = Mid.keyChar(key)) != '\b') {
      enqueue((byte) 0, ch);
    }
  }


  public final synchronized void onKeyReleased(int key) {
    // Key releases are not queued in multi-tap mode.
    if (!acceptingTyped | multiTap) {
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
      int index = digit;
      TextInput input = this;
      long currentTimeMillis = System.currentTimeMillis();
      if (index >= 0 && index < input.keyMap.length && input.keyMap[index].length > 0) {
        // A different key, a gap of one second or more, or a single-char key starts a new
        // character instead of cycling.
        if (index != input.lastKey || input.lastTapTime + 1000L <= currentTimeMillis || input.keyMap[index].length <= 1) {
          input.tapIndex = 0;
          // When text is at maxLength, the last char is replaced rather than appended past the
          // limit.
          if (input.text.length() >= input.maxLength) {
            input.text.deleteCharAt(input.maxLength - 1);
          }
        } else {
          TextInput inputAlias = input;
          if (input.text.length() > 0) {
            inputAlias.text.deleteCharAt(inputAlias.text.length() - 1);
          }
          // Repeated taps within one second replace the last char with the next one in that key's
          // set, wrapping around.
          input.tapIndex = (input.tapIndex + 1) % input.keyMap[index].length;
        }
        input.text.append(input.keyMap[index][input.tapIndex]);
        input.lastTapTime = currentTimeMillis;
        input.lastKey = index;
      }
      return;
    }
    char ch;
    // Keys that are not digits are still queued as press events in multi-tap mode.
    if ((ch = Mid.keyChar(key)) != '\b') {
      enqueue((byte) 0, ch);
    }
  }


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
    if (this.multiTap) {
      // A fresh buffer every time multi-tap is enabled; cycleMultiTap depends on text being
      // non-null.
      text = new StringBuffer();
    }
  }
}
