/** Base class of a script library: its operations by encoded name, and the values it backs.
 */
public abstract class ResourceCodec {

  /** Return the table of this library's operations by encoded name.
   */
  public abstract ObjectHashtable getOperations();

  /** Return the library's name.
   */
  public abstract String getName();

  /** The operations of a library must be registered
   * under their encoded names.
   *
   * @param names the library's operation names
   * @param operations the library's table of operations
   */
  public static void loadAll(String[] names, ObjectHashtable operations) throws ScriptException {
    ChainedOp op;
    String name;
    byte[] encodedName;
    // The index in names becomes the ChainedOp number, so the order of names fixes each
    // operation's number.
    for (int i = 0; i < names.length; i++) {
      op = new ChainedOp(i);
      name = names[i];
      encodedName = encodeName(name);
      operations.put(hashName(encodedName), encodedName, op);
    }
  }

  /** Creates search key array.
   *
   * @param name textual representation of string
   * @return leading characters as single bytes, the last two characters as two bytes each
   */
  public static byte[] encodeName(String name) {
    // form search key
    int len = name.length()-2;
    // For "abcd": len is 2 and the key has 6 bytes: 'a', 'b', then the high and low bytes of 'c'
    // and of 'd'.
    byte[] key = new byte[len+4];
    int i;
    for (i = 0; i < len; i++) {
      key[i] = (byte)name.charAt(i);
    }
    char value;
    key[i] = (byte)((value = name.charAt(i)) >> 8 & 0xff);
    key[i+1] = (byte)(value & 0xff);
    ++i;
    value = name.charAt(i);
    ++i;
    key[i] = (byte)(value >> 8 & 0xff);
    key[i+1] = (byte)(value & 0xff);
    return key;
  }

  /** Calculate default hash value.
   *
   * @param key byte representation of string
   * @return default hash
   */
  public static int hashName(byte[] key) {
    // Only the single-byte leading characters are hashed. For "abcd" the hash is 31*97+98 = 3105.
    int hash = 0;
    short length = (short)key.length;
    length -= 4; // skip the last four bytes
    for (short i = 0; i < length; i++) {
      hash = 31*hash+(key[i]&0xff);
    }
    return hash;
  }

  /** Not supported by default. */
  public ScriptValue createResource() throws ScriptException {
    throw new ScriptException(23, -1);
  }

  /** Not supported by default.
   */
  public Object getValue() throws ScriptException {
    throw new ScriptException(23, -1);
  }

  /** Not supported by default.
   */
  public boolean matches(ScriptValue request) throws ScriptException {
    throw new ScriptException(23, -1);
  }

  /** Not supported.
   */
  public static ScriptValue createEmpty() throws ScriptException {
    throw new ScriptException(14, -1);
  }

  /** Not supported.
   */
  public static void unsupported() throws ScriptException {
    throw new ScriptException(14, -1);
  }

  public ChainedOp load(int hash, byte[] key, int offset, int length) throws ScriptException {
    throw new ScriptException(20, -1);
  }

  public void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos) throws ScriptException {
    throw new ScriptException(20, -1);
  }
}
