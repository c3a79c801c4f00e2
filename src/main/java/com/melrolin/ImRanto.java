/*
 * Runs compiled scripts as a stack machine. It reads one opcode at a time from the player's
 * current chunk at player.readPos and works on a shared value stack. Each stack slot pairs an int
 * with an object. When the object is null, the slot holds the int, and an int of 0 there means
 * void. Arguments, the saved argument count and the caller's frame base sit below frameBase, and
 * locals sit above it; exitFrame unwinds this layout. Globals live in one list whose names come
 * from the table in player list 2, and jump carries them by name into a newly opened movie.
 * invokeBuiltin handles the built-in functions.
 */
package com.melrolin;

import java.awt.Event;
import java.util.Date;
import java.util.Hashtable;

public class ImRanto {
    private ImPlayer player;
    /**
     * Stack index where the current frame's locals begin; the slot just below it holds the
     * caller's frame base and the one below that holds this frame's argument count.
     */
    int frameBase;
    /**
     * Handle of the running script minus 7; exitFrame resets it from player.curHandle, and
     * logError appends it to messages.
     */
    int scriptId;
    /**
     * Global values saved by name; loadVariables fills it and jump reads it back after a movie
     * switch.
     */
    private Hashtable variables;
    ImList globals;
    /**
     * Base for the sixtieth-second timer builtins; builtin 74 resets it.
     */
    private long startTime = System.currentTimeMillis ();
    ImList stack;
    /**
     * Built once on first use of opcode 50 and shared by every later use, so changes made through
     * it persist.
     */
    ImList cachedList;
    /**
     * Boxed 0 that normalizeTop stores in a slot so integer 0 is not read as void.
     */
    private Integer zero;

    public ImRanto (ImPlayer player) {
        this.player = player;
        variables = new Hashtable ();

        // The first int of player list 2 is the global count, the same count findIndex walks.
        globals = new ImList
          (player.readIntAt (2, 0));
        globals.setSize (globals.ints.length);
        stack = new ImList (50);
        zero = new Integer (0);
    }

    /**
     * Void and an empty text give 0.
     */
    private final int firstChar (String s) {
        if (s == null || s.length () == 0)
          return 0;
        return s.charAt (0);
    }

    /**
     * Turns an item range into a one-based character range. With s on top, then the last item i,
     * then the first item j, each separator decrements both counters. "a,b,c" with j 2 and i 2
     * sets start 3 at the first comma and end 3 at the second, and pushes 3, 3 and s back for
     * opcodes 11 and 12. In word mode, a literal space always separates. Any other character at or
     * below a space separates only when a character above a space follows it. With too few
     * separators, end stays at the text length.
     */
    private final void extractField (char c) {
        String s = popString ();
        int i = popInt ();
        int j = popInt ();

        int start = 1;
        int end = s.length ();

        for (int pos = 0; pos < end; ++ pos) {
            char actual = s.charAt (pos);
            if (actual == c
              || (actual <= ' ' && c == ' ' && pos < end - 1
              && s.charAt (pos + 1) > ' ')) {
                // start only moves on the separator that ends item j - 1, so for the first item it
                // stays 1.
                if (-- j == 1)
                  start = pos + 2;
                if (-- i == 0) {
                    end = pos;
                    break;
                }
            }
        }

        pushInt (start);
        pushInt (end);
        push (s);
    }

    /**
     * Converts one-based inclusive positions to a Java substring. A null text, or a start past the
     * text, gives null, and an end past the text is cut to its length. Start 3 and end 3 on
     * "a,b,c" give substring(2, 3), which is "b".
     */
    private final String substringOneBased (String s, int start, int end) {
        if (s == null)
          return null;

        start --;
        int l = s.length ();

        if (end > l)
          end = l;

        if (start >= l)
          return null;
        return s.substring (start, end);
    }

    /**
     * Pops two values and returns a sign for second-minus-top. Int pairs use their difference.
     * Numbers (void counts as 0, and numeric strings count) compare as doubles. Two lists give 0
     * if equal and -1 otherwise. Everything else compares as text ignoring case, with void below
     * any string.
     */
    private final int compareTop () {
        if (tryIntPair ()) {
            // tryIntPair has already lowered size, so the top operand now sits at index stack.size
            // and the other operand sits below it.
            int result = ((stack.ints [stack.size - 1])
              - stack.ints [stack.size]);
            stack.size --;
            return result;
        }

        if (isNumber (stack.size - 2) && isNumber (stack.size - 1)) {
            double s1 = popDouble ();
            double s2 = popDouble ();
            if (s2 == s1)
              return 0;
            else if (s2 < s1)
              return -1;
            else
              return 1;
        }
        else if (isList (stack.size - 2) && isList (stack.size - 1)) {
            if (popList ().equalsList (popList ()))
              return 0;
            else
              return -1;
        }

        String s1 = popString ();
        String s2 = popString ();
        if (s2 == s1)
          return 0;
        if (s2 == null)
          return -1;
        if (s1 == null)
          return 1;
        return s2.toUpperCase ().compareTo (s1.toUpperCase ());
    }

    private final void logError (String s) {
        logError (s, scriptId);
    }

    private final void logError (String s, int i) {
        player.trace (s + " " + i);
    }

    final void run () {
        // The chunk array is fetched once, so every opcode and operand read in this loop comes
        // from the chunk that was current when run started.
        byte[] buf = player.chunks [player.curChunk];

        // executes one opcode after another until the outermost frame is left
        for (;;) {
            // Java bytes are signed, so opcodes above 127 arrive negative; the default case masks
            // them back.
            int instruction = buf [player.readPos++];

            switch (instruction) {
            // Add: two ints are combined in place, and otherwise both operands are popped as
            // doubles.
            case 1:
                if (tryIntPair ()) {
                    stack.ints [stack.size - 1]
                      += stack.ints [stack.size];
                    normalizeTop ();
                }
                else {
                    pushDouble (popDouble ()
                      + popDouble ());
                }
                break;

            // Both operands are popped before combining, so neither side is skipped.
            case 2:
                {
                    boolean b = popBoolean ();
                    boolean a = popBoolean ();

                    pushBoolean (a && b);
                }
                break;

            case 3:
                {
                    // The operand is read before the condition is tested, so readPos passes it
                    // even when the branch is not taken; a zero condition skips forward.
                    int target = player.readWord ();

                    if (popInt () == 0)
                      player.skip (target - 2);
                }
                break;

            case 4:
                {
                    // Calls a handler with numArgs values already on the stack; if the deepest of
                    // them is a list, it is also passed as args.
                    int handler = player.readVarInt ();
                    int numArgs = player.readVarInt ();
                    ImList args;

                    if (numArgs != 0 && isList (stack.size - numArgs))
                      args = (ImList) stack.objects [stack.size - numArgs];
                    else
                      args = null;

                    player.tryHandler (scriptId, handler, numArgs, args, false);
                }
                break;

            case 5:
                {
                    // Moves the return value just above the new top so exitFrame's clearing, which
                    // starts below it, leaves it intact; pushSlot then copies it onto the caller's
                    // stack.
                    int i = --stack.size;

                    // True means the outermost frame was left, so run returns without pushing the
                    // value.
                    if (exitFrame ())
                      return;
                    pushSlot (i);
                }
                break;

            case 6:
            case 7:
                // Java evaluates arguments left to right, so the builtin id is read before the
                // argument count.
                invokeBuiltin (player.readVarInt (), player.readVarInt ());
                break;

            case 8:
                {
                    // A void operand acts as empty text; two voids stay void.
                    String arg2 = popString ();
                    String arg1 = popString ();

                    if (arg1 == null)
                      arg1 = arg2;
                    else if (arg2 != null) {
                        arg1 = arg1.concat (arg2);
                    }

                    push (arg1);
                }
                break;

            case 9:
                // Opcodes 9, 10 and 13 turn item, line and word ranges into character ranges that
                // opcodes 11 and 12 use.
                extractField (',');
                break;

            case 10:
                extractField ('\n');
                break;

            case 11:
                {
                    // Pops in reverse push order: text, end, then start.
                    String s = popString ();
                    int i = popInt ();
                    int j = popInt ();
                    push (substringOneBased (s, j, i));
                }
                break;

            case 12:
                {
                    String text = popString ();
                    int i = popInt ();
                    int j = popInt ();
                    String piece = popString ();

                    // Replaces a chunk of text with piece. With
                    // "a,b,c", start 3 and end 3 from extractField, and new text "X", this keeps
                    // "a," and ",c" and gives "a,X,c". A void original yields the new text
                    // unchanged.
                    if (piece == null)
                      piece = text;
                    else if (text != null) {
                        if (j > 0)
                          piece = (text.substring (0, j - 1)) + piece;
                        if (i < text.length ())
                          piece = piece + text.substring (i);
                    }

                    push (piece);
                }
                break;

            case 13:
                extractField (' ');
                break;

            case 14:
                // Int division truncates toward zero, so 7 and 2 give 3; otherwise a double
                // quotient is pushed.
                if (tryIntPair ()) {
                    stack.ints [stack.size - 1]
                      /= stack.ints [stack.size];
                    normalizeTop ();
                }
                else {
                    double s1 = popDouble ();
                    double s2 = popDouble ();
                    pushDouble (s2 / s1);
                }
                break;

            case 15:
                // Pushes a copy of the top slot.
                pushSlot (stack.size - 1);
                break;

            case 16:
                pushBoolean (compareTop () == 0);
                break;

            case 18:
                pushBoolean (compareTop () >= 0);
                break;

            case 19:
                {
                    // The path is on top; beneath it is either a frame number or a label name, and
                    // topIsInt decides which.
                    String path = popString ();

                    String label;
                    int index = 0;

                    if (topIsInt ()) {
                        index = popInt ();
                        label = null;
                    }
                    else {
                        label = popString ();
                    }

                    jump (index, label, path);

                    // When the jump leaves no frames active, the interpreter stops here.
                    if (player.stackDepth == 0)
                      return;
                }
                break;

            case 20:
                // Unconditional relative jump by the operand minus 2.
                player.skip (player.readWord () - 2);
                break;

            case 21:
                pushBoolean (compareTop () > 0);
                break;

            case 23:
                pushBoolean (compareTop () <= 0);
                break;

            case 24:
                pushBoolean (compareTop () < 0);
                break;

            case 25:
                if (tryIntPair ()) {
                    stack.ints [stack.size - 1]
                      %= stack.ints [stack.size];
                    normalizeTop ();
                }
                else {
                    double s1 = popDouble ();
                    double s2 = popDouble ();
                    pushDouble (s2 % s1);
                }
                break;

            case 26:
                if (tryIntPair ()) {
                    stack.ints [stack.size - 1]
                      *= stack.ints [stack.size];
                    normalizeTop ();
                }
                else {
                    pushDouble (popDouble ()
                      * popDouble ());
                }
                break;

            case 27:
                // topIsInt moves an Integer into the int part first, so negation works in place.
                if (topIsInt ()) {
                    stack.ints [stack.size - 1]
                      = -stack.ints [stack.size - 1];
                    normalizeTop ();
                }
                else {
                    pushDouble (-popDouble ());
                }
                break;

            case 28:
                pushBoolean (compareTop () != 0);
                break;

            case 29:
                newList (player.readVarInt ());
                break;

            case 30:
                {
                    int j = player.readVarInt ();
                    // Builds a keyed list of j pairs. Each pair was pushed as key then value, so
                    // the value is popped first, and the list fills from the last index down to
                    // keep the source order.
                    ImList list = new ImList (0, new int [j]);
                    while (j != 0) {
                        list.setValue (-- j, pop ());
                        list.keys [j] = popInt ();
                    }
                    push (list);
                }
                break;

            case 31:
                {
                    // Creates an object from the member at index plus 7. Its keys sit at the end
                    // of the member data, after which a count is stored.
                    int i = popIndex ();
                    int id = i + 7;

                    if (player.getKind (id) == 10) {
                        player.enterList (id);
                        player.setPos
                          (player.getLength () - 2);

                        // Each skip(-4) steps back over the key just read and one more, so keys
                        // are read from last to first into their own positions.
                        int j = player.readShort ();
                        // The new list's kind is the negated member index.
                        ImList list = new ImList (- i, new int [j]);

                        while (j-- != 0) {
                            player.skip (-4);
                            list.keys [j] = player.readShort ();
                        }

                        // popState restores the position that enterList replaced.
                        player.popState ();
                        push (list);
                    }
                    else
                      logError ("new");
                }
                break;

            case 33:
                pushBoolean (!popBoolean ());
                break;

            case 34:
                {
                    boolean b = popBoolean ();
                    boolean a = popBoolean ();

                    pushBoolean (a || b);
                }
                break;

            case 35:
                {
                    // Property read: the property id is on top and the object beneath it.
                    int i = popInt ();
                    Object list = pop ();
                    ImList found;
                    int index;

                    if (list instanceof ImList) {
                        found = (ImList) list;
                        index = found.indexOfKey (i);

                        // walk up the ancestor chain until the property is found
                        while (index == -1) {
                            // Property 37 of a list links to the next list searched.
                            found = (ImList) found.lookup (37);
                            if (found == null)
                              break;
                            index = found.indexOfKey (i);
                        }
                    }
                    else {
                        index = -1;
                        found = null;
                    }

                    // A missing property pushes -1; property 31 is looked up without logging a
                    // miss.
                    if (index == -1) {
                        if (i != 31)
                          logError ("Unknown property", i);
                        stack.addInt (-1);
                    }
                    else {
                        stack.addFrom (found, index);
                    }
                }
                break;

            case 36:
                {
                    Object value;
                    int i;
                    ImList target;
                    boolean existing;

                    // An int value goes into the list's int part through updateInt; any other
                    // value is popped as an object. The existing flag tells whether the property
                    // was already there and controls the side effects below.
                    if (topIsInt ()) {
                        value = null;
                        int j = popInt ();
                        i = popInt ();
                        target = popList ();
                        existing = target.updateInt (i, j);
                    }
                    else {
                        value = pop ();
                        i = popInt ();
                        target = popList ();
                        // a member's file name and text are stored by setSource and setText, which
                        // compare the new value with the stored one
                        existing = target.kind == 13 && (i == 26 || i == 33)
                          ? target.indexOfKey (i) != -1 : target.updateValue (i, value);
                    }

                    if (existing) {
                        // Only kinds 13 and 24 pass changes on; other kinds are just updated in
                        // place.
                        switch (target.kind) {
                        case 13:
                            switch (i) {
                            case 26:
                                player.setSource
                                  (target.lookupInt (31),
                                  (String) value);
                                break;

                            case 33:
                                {
                                    Object text =
                                      value != null ? value : target.lookup (33);
                                    // An int write leaves value null, so the text is read back
                                    // from the list instead.
                                    player.setText
                                      (target.lookupInt (31),
                                      stringValue (text));
                                }
                                break;
                            }
                            break;

                        case 24:
                            // Object values are also stored as ints, except for properties 10, 18
                            // and 13.
                            if (value != null
                              && i != 10
                              && i != 18
                              && i != 13)
                              target.setInt (i, toInt (value));

                            // Bit i of slot 24 records which property changed; setting 8 or 22
                            // also marks slot 20, and setting 13 marks slot 14. The constants
                            // 0x100000 and 0x4000 are bits 20 and 14, so each flag bit matches the
                            // slot written.
                            target.ints [24]
                              |= 1 << i;

                            switch (i) {
                            case 8:
                            case 22:
                                target.ints [20] = 1;
                                target.ints [24]
                                  |= 0x100000;
                                break;

                            case 13:
                                target.ints [14] = ((ImList) value).lookupInt (31);
                                target.ints [24]
                                  |= 0x4000;
                                break;
                            }
                            break;
                        }
                    }
                }
                break;

            case 37:
                push (null);
                break;

            case 38:
                // The operand is the length of the literal that readString reads next.
                push (player.readString (player.readVarInt ()));
                break;

            case 40:
                pushInt (player.readVarInt ());
                break;

            case 41:
                {
                    int i = popIndex ();
                    String s = popString ();
                    player.setText (i, s);
                }
                break;

            case 42:
                {
                    // Pops in order: member index, then begin, then after. A begin of 0 means one
                    // character: on "hello" with after 1, begin becomes 2, giving "h" + s + "llo".
                    // The replacement text is popped last.
                    int i = popIndex ();
                    int begin = popInt ();
                    int after = popInt ();

                    if (begin == 0) begin = 1 + after;
                    String s = popString ();

                    // Member ids are stored 7 above the script index, here as in opcodes 31 and 47
                    // and builtins 33 and 63.
                    String text = player.loadString
                      (i + 7);

                    player.setText
                      (i,
                      (text.substring (0, after)
                      + s + text.substring (begin)));
                }
                break;

            case 43:
                {
                    // Iterates by consuming a local list. A nonempty list pushes its first
                    // element, removes it, then pushes 1; an empty list pushes only 0, so code
                    // after this sees the flag on top.
                    int j = player.readVarInt ();
                    int i = frameBase + j;
                    ImList list = (ImList) slotValue (i);

                    if (list.size == 0) {
                        pushInt (0);
                    }
                    else {
                        push (list.getValue (0));
                        list.remove (0);
                        pushInt (1);
                    }
                }
                break;

            case 44:
                if (exitFrame ())
                  return;
                break;

            case 45:
                if (tryIntPair ()) {
                    stack.ints [stack.size - 1]
                      -= stack.ints [stack.size];
                    normalizeTop ();
                }
                else {
                    double s1 = popDouble ();
                    double s2 = popDouble ();
                    pushDouble (s2 - s1);
                }
                break;

            case 46:
                // Rotates the top three slots, a b c becoming b c a, using the slot just above the
                // top as scratch without changing size.
                copySlot (stack.size, stack.size - 3);
                copySlot (stack.size - 3, stack.size - 2);
                copySlot (stack.size - 2, stack.size - 1);
                copySlot (stack.size - 1, stack.size);
                break;

            case 47:
                {
                    int i = popIndex ();

                    ImList member;
                    try {
                        // popIndex keeps i inside listTable, but i + 7 can still run past its end;
                        // that case gives void.
                        member = player.listTable
                          [i + 7];
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        member = null;
                    }

                    push (member);
                }
                break;

            case 48:
                {
                    // soundIndex turns the one-based channel number into 0 or 1.
                    int i = soundIndex ();

                    if (player.sound != null) {
                        push (player.sound.lists [i]);
                    }
                    else {
                        push (null);
                    }
                }
                break;

            case 49:
                push (player.getOrCreateList (popInt ()));
                break;

            case 50:
                if (cachedList == null) {
                    cachedList = new ImList ();
                    cachedList.addIntPair
                      (76, 8);
                }
                push (cachedList);
                break;

            case 51:
                // Argument slots lie below the frame; localSlot maps argument number 0 to the
                // first pushed argument.
                pushSlot (localSlot (player.readVarInt ()));
                break;

            case 52:
                // Pops the top into the argument slot.
                copySlot (localSlot (player.readVarInt ()), -- stack.size);
                break;

            case 53:
                {
                    int i = player.readVarInt ();
                    // Pushes a copy of global i; opcode 54 pops the top into global i.
                    stack.addFrom (globals, i);
                }
                break;

            case 54:
                {
                    int i = player.readVarInt ();
                    globals.setFrom
                      (i, stack, --stack.size);
                }
                break;

            case 55:
                pushSlot (frameBase + player.readVarInt ());
                break;

            case 56:
                // Pops into local slot frameBase plus n, then clears the vacated top slot in both
                // parts so it holds no stale value.
                copySlot (frameBase + player.readVarInt (), -- stack.size);
                stack.ints [stack.size] = 0;
                stack.objects [stack.size] = null;
                break;

            case 58:
                pushInt (0);
                break;

            default:
                // A masked byte 60 pushes 2. Opcodes in 1–58 that have no case here, such as 17,
                // 22, 32, 39 and 57, are logged instead.
                if (instruction < 0)
                  instruction &= 0xff;

                // opcodes above 58 push a small integer literal
                if (instruction > 58)
                  pushInt (instruction - 58);
                else
                  logError ("opcode", instruction);
                break;
            }
        }
    }

    /**
     * An Integer is matched against the int parts, void against an entry that reads as void, and
     * anything else by equals on the objects.
     */
    private int indexOf (ImList list, Object value) {
        if (value instanceof Integer) {
            int j = toInt (value);
            for (int i = 0; i < list.size; ++ i)
              if (list.ints [i] == j)
                return i;
        }
        else {
            for (int i = 0; i < list.size; ++ i)
              if (value == null ? list.getValue (i) == null : value.equals (list.objects [i]))
                return i;
        }

        return -1;
    }

    /**
     * Saves every global under its name so jump can restore it after a switch. Each entry in list
     * 2 is 8 bytes past the last, holding a name's start offset, and the name length is the
     * difference between that offset and the next entry's start. A void global removes the name
     * from the map, so no stale value is carried over.
     */
    final Hashtable loadVariables () {
        int i, j;

        player.enterList (2);
        int varc = player.readInt ();

        for (int varn = 0; varn < varc; ++ varn) {
            i = 4 + (varn * 8);
            player.setPos (i);
            i = player.readInt ();
            player.skip (4);
            j = (player.readInt ()) - i;
            player.setPos (i);
            String key = player.readString (j);

            Object val = globals.getValue (varn);
            if (val == null) {
                variables.remove (key);
            }
            else
              variables.put (key, val);
        }

        player.popState ();
        return variables;
    }

    /**
     * index is a frame number that a non-null name replaces; path, when present, first opens
     * another movie. A label that findIdByName does not find is logged and gives frame 0.
     */
    final void jump (int index, String name, String path) {
        // A nonzero player.gotoFrame makes this call a no-op; otherwise the chosen index is stored there
        // at the end.
        if (player.gotoFrame != 0) {
            return;
        }

        // Before switching, the current globals are saved by name into variables. After the new
        // movie opens they are copied back into its globals by name, so globals survive the switch
        // where names match, and names the saved map lacks come in as void.
        if (path != null) {
            loadVariables ();

            String shortPath = path;

            // A trailing ".dir" in any case is dropped before the URL is resolved; "intro.DIR"
            // becomes "intro".
            int i = shortPath.length () - 4;
            if (i > 0
              && (shortPath.substring (i).toLowerCase ().equalsIgnoreCase (".dir")))
              shortPath = shortPath.substring (0, i);

            // If the new movie fails to open, nothing is restored and gotoFrame is left unchanged.
            if (!player.open (player.baseUrl, player.resolveUrl (shortPath)))
              return;

            // The old stack belongs to the previous movie, so it is emptied before globals are
            // rebuilt.
            stack.size = 0;
            player.enterList (2);
            int j = player.readInt ();
            // Resizes globals to the new movie's count from list 2.
            globals.setSize (j);

            // restore the saved variables into the new movie's globals
            for (int k = 0; k < j; ++ k) {
                i = 4 + (k * 8);
                player.setPos (i);
                i = player.readInt ();
                player.skip (4);
                int len = (player.readInt ()) - i;
                player.setPos (i);
                String property = player.readString (len);

                Object value = variables.get (property);

                globals.setValue (k, value);
            }

            player.popState ();
        }

        if (name != null) {
            int i = player.findIdByName
              (name);
            if (i == 0)
              logError ("label not found " + name);
            index = i;
        }

        player.gotoFrame = index;
    }

    private int toInt (Object o) {
        return (int) (toDouble (o));
    }

    /**
     * True when both top slots hold ints. It also lowers size, so the caller must combine
     * ints[size - 1] with ints[size] and call normalizeTop.
     */
    private boolean tryIntPair () {
        if (isInt (stack.size - 1) && isInt (stack.size - 2)) {
            stack.size --;
            return true;
        }
        return false;
    }

    /**
     * Void counts as a number. A numeric string is replaced in place by its Double, so a later pop
     * reads the number.
     */
    private boolean isNumber (int index) {
        Object value = stack.objects [index];

        if (value == null)
          return true;

        if (value instanceof Double)
          return true;
        else if (value instanceof Integer)
          return true;
        else if (value instanceof String) {
            try {
                Double d = Double.valueOf ((String) value);
                stack.objects [index] = d;
                return true;
            }
            catch (Exception e) {
                // nop
            }
        }

        return false;
    }

    /**
     * Moves an Integer or integer string into the slot's int part and clears the object part. Void
     * also counts as an int (0), and a Double does not.
     */
    private boolean isInt (int index) {
        Object value = stack.objects [index];

        if (value == null)
          return true;
        if (value instanceof Integer) {
            stack.ints [index] = ((Integer) value).intValue ();
            stack.objects [index] = null;
            return true;
        }
        else if (value instanceof String) {
            try {
                stack.ints [index]
                  = Integer.parseInt ((String) value);
                stack.objects [index] = null;
                return true;
            }
            catch (NumberFormatException e) {
                // nop
            }
        }

        return false;
    }

    private boolean topIsInt () {
        return isInt (stack.size - 1);
    }

    private boolean isList (int index) {
        return (stack.objects [index] instanceof ImList);
    }

    /**
     * Builds a kind-109 list from the top numArgs values; the top becomes the last element, so
     * source order is kept.
     */
    private final void newList (int numArgs) {
        int j = numArgs;
        ImList list = new ImList
          (109, null, j);
        while (j != 0)
          list.setValue (-- j, pop ());
        push (list);
    }

    /**
     * Void and empty text give 0.0; any object that is not a String or an Integer is cast to
     * Double.
     */
    private static double toDouble (Object o) {
        if (o == null)
          return 0.0;
        else if (o instanceof String) {
            String s = (String) o;

            if (s.length () == 0)
              return 0.0;
            else {
                return (Double.valueOf (s)).doubleValue ();
            }
        }
        else if (o instanceof Integer) {
            return ((Integer) o).doubleValue ();
        }
        else
          return ((Double) o).doubleValue ();
    }

    private static String charString (int i) {
        return (new Character ((char) i)).toString ();
    }

    private final Object getLocal (int argNum) {
        return slotValue (localSlot (argNum));
    }

    private final int frameOffset () {
        // The slot two below frameBase holds the argument count that exitFrame pops.
        return stack.ints [frameBase - 1 - 1];
    }

    private final int localSlot (int argNum) {
        // With 3 arguments, argument 0 is at frameBase - 5 and argument 2 at frameBase - 3.
        return (frameBase - 1 - 1 - frameOffset ()) + argNum;
    }

    /**
     * The object part is cleared so the stack no longer refers to the value; a slot with only a
     * nonzero int comes back boxed.
     */
    Object pop () {
        stack.size --;
        Object value = slotValue (stack.size);
        stack.objects [stack.size] = null;
        return value;
    }

    /**
     * A string is resolved through player.findId; any result outside player.listTable is replaced by 0.
     */
    private final int popIndex () {
        int i;
        if (topIsInt ()) {
            i = popInt ();
        }
        else {
            String name = popString ();
            // A name is looked up with findId using category 4.
            i = player.findId (4, name);
        }

        if (i < 0 || i >= player.listTable.length)
          i = 0;

        return i;
    }

    /**
     * Valid channel numbers are 1 and 2; anything else is logged and treated as channel 1, index
     * 0.
     */
    private final int soundIndex () {
        int j = popInt ();

        j --;

        if (j < 0 || j >= 2) {
            logError ("sound", j + 1);
            j = 0;
        }

        return j;
    }

    /**
     * Doubles are rounded with Math.round, so 2.5 gives 3 and -2.5 gives -2; strings are parsed as
     * ints. Other objects log and give 0, and a plain slot gives its int part.
     */
    private final int popInt () {
        stack.size --;

        Object o = stack.objects [stack.size];

        if (o != null) {
            if (o instanceof Double) {
                return ((int) Math.round (((Double) o).doubleValue ()));
            }

            if (o instanceof Integer)
              return ((Integer) o).intValue ();

            if (o instanceof String) {
                return Integer.parseInt ((String) o);
            }

            logError ("Expected integer");
            return 0;
        }

        return stack.ints [stack.size];
    }

    /**
     * Void and 0 are false. Any non-numeric object, even empty text or an empty list, is true.
     */
    private final boolean popBoolean () {
        stack.size --;

        Object o = stack.objects [stack.size];

        if (o != null) {
            if (o instanceof Integer)
              return ((Integer) o).intValue () != 0;

            if (o instanceof Double)
              return ((Double) o).doubleValue () != 0.0;

            return true;
        }

        return stack.ints [stack.size] != 0;
    }

    private final double popDouble () {
        Object o = pop ();

        if (o == null)
          return 0.0;

        if (o instanceof Double)
          return ((Double) o).doubleValue ();

        if (o instanceof Integer)
          return ((Integer) o).doubleValue ();

        if (o instanceof String) {
            return (Double.valueOf ((String) o)).doubleValue ();
        }

        logError ("Expected number");
        return 0.0;
    }

    /**
     * A non-list is logged and replaced by a new empty list, so callers can keep using the result.
     */
    private final ImList popList () {
        Object o = pop ();

        if (o instanceof ImList)
          return (ImList) o;

        logError ("Expected list or object");
        return new ImList ();
    }

    private final String popString () {
        return stringValue (pop ());
    }

    final void push (Object s) {
        stack.addObject (s);
    }

    /**
     * Booleans are the ints 1 and 0.
     */
    private final void pushBoolean (boolean b) {
        if (b)
          pushInt (1);
        else
          pushInt (0);
    }

    /**
     * normalizeTop makes a pushed 0 hold the boxed zero, so it is not read as void.
     */
    final void pushInt (int i) {
        stack.addInt (i);
        normalizeTop ();
    }

    private final void pushDouble (double d) {
        // A zero result is pushed as void, which isInt and popInt then read as int 0.
        if (d == 0.0)
          push (null);
        else
          push (new Double (d));
    }

    private final void copySlot (int dest, int src) {
        stack.ints [dest] = stack.ints [src];
        stack.objects [dest] = stack.objects [src];
    }

    private final Object slotValue (int index) {
        Object value = stack.objects [index];

        // Rebuilds an Integer only for a nonzero int part; a zero int part with no object is void.
        if (value == null && stack.ints [index] != 0)
          value = new Integer (stack.ints [index]);

        return value;
    }

    private final void pushSlot (int index) {
        int i = stack.size;
        // The slot is claimed first, so the copy can come from any index, even one just above the
        // old top.
        stack.setSize (i + 1);
        copySlot (i, index);
    }

    /**
     * Pops the last argument first and recurses before printing, so arguments appear in push
     * order, each followed by a space.
     */
    private final void printArgs (int numArgs) {
        if (numArgs != 0) {
            String val = popString ();
            -- numArgs;
            printArgs (numArgs);
            System.out.print (val);
            System.out.print (' ');
        }
    }

    /**
     * Leaves the current frame. It restores the player state and clears locals down to frameBase.
     * It then pops the caller's frame base and the argument count and drops that many arguments.
     * The result is true when nothing is left on the stack.
     */
    private final boolean exitFrame () {
        player.popState ();

        while (stack.size > frameBase) {
            stack.size --;
            stack.objects [stack.size] = null;
        }

        scriptId = player.curHandle - 7;

        frameBase = popInt ();

        int totalArgs = popInt ();
        while (totalArgs -- != 0) {
            stack.size --;
            stack.objects [stack.size] = null;
        }

        return (stack.size == 0);
    }

    /**
     * Bubble sort that reuses compareTop by pushing each neighbour pair, so mixed types order as
     * the comparison opcodes do. Passes repeat until one makes no swap, and an empty or one-item
     * list needs no pass. Kind 71 marks the list as sorted, which builtin 49 checks.
     */
    private final void sortList (ImList list) {
        int flag;
        int limit = list.size - 1;

        do {
            flag = 0;

            for (int j = 0; j < limit; j ++) {
                Object obj1 = list.getValue (j);
                Object obj2 = list.getValue (j + 1);

                push (obj1);
                push (obj2);

                if (compareTop () > 0) {
                    flag = 1;
                    list.setValue (j, obj2);
                    list.setValue (j + 1, obj1);
                }
            }
        }
        while (flag != 0);

        list.kind = 71;
    }

    /**
     * Lists render as "[1,"a",void]", or with keys as "[3:1]". Nested lists recurse, and
     * parseValue reads this format back.
     */
    final String stringValue (Object o) {
        if (o == null)
          return null;

        if (o instanceof Integer)
          return ((Integer) o).toString ();

        if (o instanceof String)
          return (String) o;

        if (o instanceof Double)
          return ((Double) o).toString ();

        if (!(o instanceof ImList)) {
            logError ("Cannot convert to string");
            return null;
        }

        ImList list = (ImList) o;

        StringBuffer output = new StringBuffer ();
        output.append ('[');

        for (int i = 0; i < list.size; ++i) {

            if (i != 0)
              output.append (',');

            if (list.keys != null) {
                output.append (list.keys [i]);
                output.append (':');
            }

            Object value = list.getValue (i);
            if (value == null)
              output.append ("void");
            else if (value instanceof String) {
                output.append ('"');
                output.append (value);
                output.append ('"');
            }
            else {
                output.append (stringValue (value));
            }
        }

        output.append (']');

        return output.toString ();
    }

    /**
     * Returns global id's name from list 2, using the same 8-byte entries as loadVariables.
     */
    final String getString (int id) {
        int i, j;

        player.enterList (2);

        i = 4 + (id * 8);
        player.setPos (i);
        i = player.readInt ();
        player.skip (4);
        j = (player.readInt ()) - i;
        player.setPos (i);
        String key = player.readString (j);
        player.popState ();
        return key;
    }

    final int findIndex (String property) {
        // fails early on a null name
        property.length ();
        // Handle 2 holds the global name table. Each name runs from one entry's start offset to
        // the next one's, and the match ignores case. A missing name gives -1.
        int handle = 2;
        int varLen = player.readIntAt (handle, 0);
        int offset = 4;
        int begin = player.readIntAt (handle, offset);

        for (int varNum = 0; varNum < varLen; ++ varNum) {
            offset += 8;
            int next = player.readIntAt
              (handle, offset);
            String name = player.readText
              (handle, begin, next - begin);

            if (name.equalsIgnoreCase (property))
              return varNum;
            begin = next;
        }

        return -1;
    }

    final void invokeBuiltin (int builtin, int argNum) {
        switch (builtin) {
        case 18:
            {
                // With four values, the first pushed goes to index 0. With two points, the point
                // on top fills indices 2 and 3.
                ImList rect = player.newRect ();
                if (argNum == 4) {
                    for (int i = 3; i >= 0; i --) {
                        rect.ints [i] = popInt ();
                    }
                }
                else if (argNum == 2) {
                    ImList point = popList ();
                    rect.ints [2] = point.ints [0];
                    rect.ints [3] = point.ints [1];
                    point = popList ();
                    rect.ints [0] = point.ints [0];
                    rect.ints [1] = point.ints [1];
                }
                else
                  logError ("rect");
                push (rect);
            }
            break;

        case 33:
            push
              (player.loadString (popIndex () + 7));
            break;

        case 49:
            {
                Object value = pop ();
                // On a list marked sorted (kind 71), the whole list is sorted again after adding.
                ImList list = popList ();
                list.addObject (value);
                if (list.kind == 71)
                  sortList (list);
            }
            break;

        case 50:
            {
                Object value = pop ();
                int i = popInt ();
                popList ().addObjectPair (i, value);
            }
            break;

        case 51:
            player.trace (popString ());
            break;

        case 52:
            {
                Object value = pop ();
                popList ().addObject (value);
            }
            break;

        case 53:
            // Resets every global to void and forgets the names saved for movie switches.
            variables.clear ();
            for (int i = 0; i < globals.size; i ++)
              globals.setValue (i, null);
            break;

        case 54:
            player.pauseState = 0;
            break;

        case 55:
            pop ();
            break;

        case 56:
        case 60:
            break;

        case 57:
            {
                // The second argument is on top, so it is popped first.
                String s = popString ();
                player.gotoPage (popString (), s);
            }
            break;

        case 58:
            popInt ();
            logError ("syscall", builtin);
            break;

        case 59:
            {
                int i = popInt ();
                // Deletes at a one-based position.
                popList ().remove (i - 1);
            }
            break;

        case 61:
            player.pauseState = 1;
            break;

        case 62:
            printArgs (argNum);
            System.out.println ();
            break;

        case 63:
            {
                int channel;
                int i;
                // A void on top selects channel 0, and the member comes from the slot below.
                // Otherwise the member is on top and the one-based channel number is below it.
                Object value = pop ();

                if (value == null) {
                    channel = 0;
                    i = popIndex ();
                }
                else {
                    push (value);
                    i = popIndex ();
                    channel = soundIndex ();
                }

                if (player.getSound() != null) {
                    // Member 0, which popIndex also gives for unknown names, stops the channel
                    // instead of playing.
                    if (i != 0) {
                        player.sound.requestSound
                          (channel, i + 7, false);
                        player.sound.startPending ();
                    }
                    else {
                        player.sound.stopPlayer (channel);
                    }
                }
            }
            break;

        case 64:
            {
                int j = popInt ();
                player.setField (popInt (), 16, j);
            }
            break;

        case 67:
            {
                Object value = pop ();
                int i = popInt ();
                ImList list = popList ();

                int index = list.indexOfKey (i);

                if (index == -1) {
                    list.addObjectPair (i, value);
                }
                else {
                    list.setValue (index, value);
                }
            }
            break;

        case 68:
            {
                Object value = pop ();
                // Sets a one-based position and pads with void as needed: on a 2-item list,
                // position 5 adds three voids and then sets index 4.
                int i = popInt () - 1;
                ImList list = popList ();

                // Each added void raises size, so the loop ends once index i exists.
                while (i >= list.size) {
                    list.addObject (null);
                }

                list.setValue (i, value);
            }
            break;

        case 70:
            popInt ();
            soundIndex ();
            break;

        case 71:
            sortList (popList ());
            break;

        case 72:
            {
                popInt ();
                int i = soundIndex ();
                if (player.sound != null)
                  player.sound.stopPlayer (i);
            }
            break;

        case 73:
            {
                int i = soundIndex ();
                if (player.sound != null)
                  player.sound.stopPlayer (i);
            }
            break;

        case 74:
            startTime = System.currentTimeMillis ();
            break;

        case 75:
            player.frameTime = 0;
            player.refresh ();
            break;

        case 78:
            pushInt (0);
            break;

        case 79:
        case 136:
            // Sixtieths of a second since builtin 74 (or the interpreter's start) set startTime;
            // 2500 ms gives 150.
            pushInt
              ((int) ((System.currentTimeMillis () - startTime)
              * 60 / 1000));
            break;

        case 81:
            {
                int i = stack.size - 1;
                // isInt moves a numeric top into the int part, so the absolute value can be taken
                // in place.
                if (isInt (i)) {
                    if (stack.ints [i] < 0)
                      stack.ints [i] = -stack.ints [i];
                    normalizeTop ();
                }
                else {
                    double s = popDouble ();
                    if (s < 0)
                      s = -s;
                    pushDouble (s);
                }
            }
            break;

        case 82:
            pushDouble (Math.atan (popDouble ()));
            break;

        case 83:
            {
                // End is on top, then start, then the text.
                int j = popInt ();
                int i = popInt ();
                push (substringOneBased (popString (), i, j));
            }
            break;

        case 84:
            pushInt (firstChar (popString ()));
            break;

        case 85:
            pushInt (player.hitLayer);
            break;

        case 86:
        case 87:
            pushBoolean ((player.modifiers & Event.CTRL_MASK) != 0);
            break;

        case 88:
            pushDouble (Math.cos (popDouble ()));
            break;

        case 89:
            pushInt (popList ().size);
            break;

        case 90:
            pushInt (player.handlerIdx);
            break;

        case 91:
            push (new Date ().toString ());
            break;

        case 93:
            push (parseValue
              (popString ()));
            break;

        case 94:
            {
                String parm;
                try {
                    parm = player.getParameter
                      (popString ());
                }
                catch
                  (Throwable e) {
                    parm = null;
                }
                push (parm);
            }
            break;

        case 95:
            pushDouble (popDouble ());
            break;

        case 96:
            {
                // A pending goto frame wins over the frame now shown.
                int frame = player.gotoFrame;
                if (frame == 0)
                  frame = player.currentTime;
                pushInt (frame);
            }
            break;

        case 97:
            {
                int i = popInt ();
                ImList list = popList ();

                // A keyed list is searched by key; a plain list is read at the one-based position.
                if (list.keys == null)
                  push (list.getValue (i - 1));
                else
                  push (list.lookup (i));
            }
            break;

        case 98:
            {
                // Out-of-range positions are logged with the zero-based index and push void.
                int i = popInt () - 1;
                ImList list = popList ();

                if (i >= 0 && i < list.size)
                  push (list.getValue (i));
                else {
                    logError ("getAt out of range", i);
                    push (null);
                }
            }
            break;

        case 99:
        case 100:
            {
                Object value = pop ();
                ImList list = popList ();

                // indexOf gives -1 when absent, so builtin 100 yields 0 for not found and a
                // one-based position otherwise. On a keyed list, builtin 99 yields the key at the
                // match instead, and 0 for not found.
                int i = indexOf (list, value);

                if (builtin == 99 && list.keys != null) {
                    i = i == -1 ? 0 : list.keys [i];
                }
                else
                  ++ i;

                pushInt (i);
            }
            break;

        case 102:
            {
                ImList rect = popList ();
                ImList point = popList ();
                // The point's first two ints are its coordinates.
                pushBoolean
                  (player.contains
                  (rect, point.ints [0], point.ints [1]));
            }
            break;

        case 103:
            pushInt ((int) (Math.round (popDouble ())));
            break;

        case 104:
            {
                ImList bounds = player.newRect ();
                // When the rectangles do not overlap, the result is set to all zeros.
                if (!player.intersectRect (bounds, popList (), popList ())) {
                    player.setRect (bounds, 0, 0, 0, 0);
                }
                push (bounds);
            }
            break;

        case 105:
        case 107:
            push (charString (player.keyCode));
            break;

        case 106:
            pushInt
              (player.keyCode);
            break;

        case 108:
            {
                String s = popString ();
                int length = (s == null) ? 0 : s.length ();
                pushInt (length);
            }
            break;

        case 109:
            newList (argNum);
            break;

        case 110:
            {
                Object value = pop ();

                // True for list kinds 109, 71, 18 and 125, which are plain, sorted, rect and point
                // lists.
                int i = value instanceof ImList
                  ? ((ImList) value).kind : 0;
                pushBoolean
                  ((i == 109 || i == 71 ||
                  i == 18 || i == 125));
            }
            break;

        case 111:
            pushInt (0);
            break;

        case 112:
            {
                int result;
                // A name is looked up with findIdByName, and a number is passed to
                // readTimelineValue.
                if (stack.objects [stack.size - 1] instanceof String)
                  result = player.findIdByName (popString ());
                else
                  result = player.readTimelineValue (popInt ());
                pushInt (result);
            }
            break;

        case 113:
            // Only the two-argument form is handled; any other count is logged and leaves the
            // arguments on the stack.
            if (argNum != 2) {
                logError ("max");
            }
            else if (tryIntPair ()) {
                if ((stack.ints [stack.size - 1])
                  < (stack.ints [stack.size]))
                  stack.ints [stack.size - 1]
                    = stack.ints [stack.size];
                normalizeTop ();
            }
            else {
                pushDouble (Math.max (popDouble (), popDouble ()));
            }
            break;

        case 115:
            // The button counts as down only while no release is pending.
            pushInt
              (player.mouseState != 0 && !player.pendingRelease ? 1 : 0);
            break;

        case 116:
            pushInt (player.mouseX);
            break;

        case 117:
            {
                // -1 means no sprite; otherwise field 14 of the hit sprite is pushed.
                int sprite = player.hitTest (player.mouseX, player.mouseY, 0);
                if (sprite != -1)
                  sprite = player.getField (sprite, 14);
                pushInt (sprite);
            }
            break;

        case 118:
            pushInt
              (player.mouseY);
            break;

        case 119:
            push (charString (popInt ()));
            break;

        case 121:
            pushBoolean ((player.modifiers & Event.ALT_MASK) != 0);
            break;

        case 122:
            // One-based argument of the current frame; builtin 123 gives the argument count.
            push (getLocal (popInt () - 1));
            break;

        case 123:
            pushInt (frameOffset ());
            break;

        case 124:
            pushInt (player.pauseState);
            break;

        case 125:
            {
                // The value on top goes under key 12, and the one below it under key 11.
                ImList point = new ImList (125, player.pointKeys);
                point.updateInt
                  (12, popInt ());
                point.updateInt
                  (11, popInt ());
                push (point);
            }
            break;

        case 126:
            {
                double exponent = popDouble ();
                pushDouble
                  (Math.pow (popDouble (), exponent));
            }
            break;

        case 127:
            // Gives 1 to n; with n 6, Math.random() * 6 floors to 0–5, so the result is 1–6.
            pushInt
              ((int) Math.round (Math.floor (Math.random () * popInt ())) + 1);
            break;

        case 128:
            {
                int i = popInt ();
                int inside = 0;
                // Entry 18 of list i is the rectangle tested against the mouse position.
                ImList rect = player.getOrCreateList (i).getList (18);
                if (player.contains (rect, player.mouseX, player.mouseY))
                  inside = 1;
                pushInt (inside);
            }
            break;

        case 129:
            pushBoolean ((player.modifiers & Event.SHIFT_MASK) != 0);
            break;

        case 130:
            pushDouble (Math.sin (popDouble ()));
            break;

        case 131:
            {
                int i = soundIndex ();
                if (player.sound == null)
                  pushBoolean (false);
                else {
                    pushBoolean
                      (player.sound.isPlaying (i));
                }
            }
            break;

        case 132:
            pushDouble (Math.sqrt (popDouble ()));
            break;

        case 133:
            push (popString ());
            break;

        case 134:
            {
                ImList target = player.newRect ();
                player.unionRect (target, popList (), popList ());
                push (target);
            }
            break;

        case 135:
            pushDouble (Math.tan (popDouble ()));
            break;

        case 137:
            push (parseValue
              (popString ()));
            break;

        case 138:
            pushBoolean (pop () == null);
            break;

        case 76:
        case 80:
        case 92:
            // These ids push 0 and, with no break, also reach the log below.
            pushInt (0);
        default:
            logError ("undefined handler", builtin);
            break;
        }
    }

    /**
     * Parses the format that stringValue writes. A leading '[' makes a list, and other text
     * becomes an Integer or else a Double. For "[1,2]" the first pass adds 1 and stops at ','. The
     * second pass finds ']' before any comma, adds 2 and, with no enclosing list, stops.
     */
    Object parseValue (String text) {
        // Enclosing lists are parked on the interpreter stack above this depth; returning to it
        // marks the outermost list.
        int frameStart = stack.size;

        if (text.length () != 0 && text.charAt (0) == '[') {

            ImList list = new ImList ();

            int i = 1;
            int length = text.length ();

            while (i < length) {

                char ch = text.charAt (i);
                int end = text.indexOf (',', i);
                int close = text.indexOf (']', i);
                // The element ends at the nearer of the next ',' and the next ']'.
                if (end == -1 || close < end)
                  end = close;

                // a key is the number before a ':' that comes ahead of the element's end
                int colon = text.indexOf (':', i);
                if (ch != '"' && ch != '[' && colon != -1 && colon < end) {
                    list.addKey (Integer.parseInt (text.substring (i, colon)));
                    i = colon + 1;
                    ch = text.charAt (i);
                }

                if (ch == '"') {
                    // A string runs to the next quote, or to the last character if none follows,
                    // and i then points at the delimiter after it.
                    end = text.indexOf ('"', ++ i);
                    if (end == -1) {
                        end = length - 1;
                    }
                    list.addObject
                      (text.substring (i, end));
                    i = end + 1;
                }
                else if (ch == '[') {
                    // nested list: park the enclosing one on the stack
                    push (list);
                    list = new ImList ();
                    i ++;
                    continue;
                }
                else if (ch != ']') {
                    // "void" becomes void, an integer text becomes an int, and any other text is
                    // kept as a string.
                    String value = text.substring (i, end);
                    if (value.equals ("void")) {
                        list.addObject (null);
                    }
                    else {
                        try {
                            list.addInt
                              (Integer.parseInt (value));
                        }
                        catch (Exception e) {
                            list.addObject
                              (value);
                        }
                    }

                    i = end;
                }

                // The character after an element must be ',' or ']'; anything else is logged and
                // parsing goes on.
                char delimiter = text.charAt (i ++);

                if (delimiter != ']') {
                    if (delimiter != ',')
                      logError ("Expected ',' or ']'");
                    continue;
                }

                // A ']' with no parked list closes the outermost list.
                if (stack.size <= frameStart)
                  break;

                ImList inner = list;
                // The finished inner list is appended to its parent, and a comma after it is
                // skipped.
                list = popList ();
                list.addObject (inner);
                if (text.charAt (i) == ',')
                  ++ i;
            }

            // The stack depth is restored even if parsing ended with nested lists still parked.
            stack.size = frameStart;
            return list;
        }

        try {
            return new Integer (Integer.parseInt (text));
        }
        catch (NumberFormatException e) {
            return new Double (toDouble (text));
        }
    }

    /**
     * A slot with int 0 and no object reads as void, so the top gets the boxed zero to stay the
     * number 0 after arithmetic or pushInt.
     */
    private void normalizeTop () {
        int j = stack.size - 1;
        if (stack.ints [j] == 0
          && stack.objects [j] == null)
          stack.objects [j] = zero;
    }
}
