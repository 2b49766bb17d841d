/*
 * Implements a scene node that runs a batch of actions on other nodes and then optionally requests
 * a URL built from form fields. It is triggered by a key, by a timer, or by a pointer inside a hit
 * rectangle. read decodes the node and its actions from a ContentPipe stream into lazily created
 * lists of registry references. apply checks the triggers on each tick and queues the node on its
 * manager, and fire performs the actions in a fixed order before composing and submitting the URL.
 * addFormKey switches on post mode, in which the URL is rewritten to a post scheme and form values
 * are appended as multipart parts; detach releases every reference the lists hold.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FormRequest extends Node {
    /**
     * Boxed event codes; read always adds at least one, and shouldFire and isSimple test them with
     * contains.
     */
    public Vector eventCodes = new Vector();
    /**
     * Each action list stays null until its first entry is added, and fire and detach skip a null
     * list, so null simply means no actions of that kind.
     */
    private Vector valueSetters = null;
    private Vector textSetters = null;
    private Vector pairSetters = null;
    private Vector rangeChecks = null;
    private Vector slots = null;
    private Vector onEnterHandlers = null;
    private Vector onExitHandlers = null;
    private Vector formFields = null;
    /**
     * Set up together with postMode by addFormKey, so it is non-null whenever postMode is true.
     */
    private Hashtable formValues = null;
    private boolean postMode = false;
    /**
     * fire appends query or multipart text to this while composing, but restores the base value
     * before it returns.
     */
    public String url = null;

    private FormRequest(LinkRegistry host) {
        super(host);
        this.timed = true;
        this.savable = true;
    }

    private void addEventCode(int code) {
        this.dirty = true;
        this.eventCodes.addElement(new Integer(code));
    }

    /**
     * A start time of -17 is replaced by the current time on the next apply, and -1 disarms the
     * timer trigger.
     */
    public final void setStartTime(int time) {
        this.dirty = true;
        this.startTime = time;
    }

    private void addOnEnter(TypedValue ref) {
        this.dirty = true;
        if (this.onEnterHandlers == null) {
            this.onEnterHandlers = new Vector();
        }
        this.onEnterHandlers.addElement(ref);
    }

    private void addOnExit(TypedValue ref) {
        this.dirty = true;
        if (this.onExitHandlers == null) {
            this.onExitHandlers = new Vector();
        }
        this.onExitHandlers.addElement(ref);
    }

    /**
     * The center is stored unmapped; matchesRange maps it through the context of each apply call.
     */
    private void addRangeCheck(Point pos, int w, int h) {
        this.dirty = true;
        Cursor range = new Cursor();
        if (this.rangeChecks == null) {
            this.rangeChecks = new Vector();
        }
        range.center = pos;
        range.width = w;
        range.height = h;
        this.rangeChecks.addElement(range);
    }

    /**
     * When flag is true, fire replaces the target sprite's context with ctx; otherwise fire only
     * clamps the sprite's position with ctx.
     */
    private void addValueSetter(TypedValue ref, Context ctx, boolean flag) {
        this.dirty = true;
        Link setter = new Link();
        if (this.valueSetters == null) {
            this.valueSetters = new Vector();
        }
        setter.transform = ctx;
        setter.target = ref;
        setter.setsTransform = flag;
        this.valueSetters.addElement(setter);
    }

    private void addTextSetter(TypedValue ref, String text) {
        this.dirty = true;
        ResourcePair setter = new ResourcePair();
        if (this.textSetters == null) {
            this.textSetters = new Vector();
        }
        setter.first = ref;
        setter.label = text;
        this.textSetters.addElement(setter);
    }

    /**
     * On each fire the right node's text is appended to the left node's text, so firing twice
     * appends it twice.
     */
    private void addPairSetter(TypedValue left, TypedValue right) {
        this.dirty = true;
        ResourcePair setter = new ResourcePair();
        if (this.pairSetters == null) {
            this.pairSetters = new Vector();
        }
        setter.first = left;
        setter.second = right;
        this.pairSetters.addElement(setter);
    }

    private void addSlot(TypedValue ref) {
        this.dirty = true;
        if (this.slots == null) {
            this.slots = new Vector();
        }
        this.slots.addElement(ref);
    }

    /**
     * Index -1 selects the last slot and -2 the first; any other value is used as a position and
     * must be in range, and slots must already exist. The replaced reference is released. Example:
     * with three slots, index -1 overwrites element 2.
     */
    public final void replaceSlot(TypedValue ref, int index) {
        int last;
        this.dirty = true;
        TypedValue prev = null;
        switch (index) {
            case -1: {
                last = this.slots.size() - 1;
                prev = (TypedValue)this.slots.elementAt(last);
                this.slots.setElementAt(ref, last);
                break;
            }
            case -2: {
                prev = (TypedValue)this.slots.elementAt(0);
                this.slots.setElementAt(ref, 0);
                break;
            }
            default: {
                prev = (TypedValue)this.slots.elementAt(index);
                this.slots.setElementAt(ref, index);
            }
        }
        ContentPipe.releaseRef(prev);
    }

    public final void setUrl(String next) {
        this.dirty = true;
        this.url = next;
    }

    /**
     * Fields keep their read order, which is the order their name=value pairs appear in the query.
     */
    private void addFormField(TypedValue ref, String key) {
        FormField field = new FormField(this, null);
        FormField.setFieldName(field, key);
        FormField.setValueSource(field, ref);
        if (this.formFields == null) {
            this.formFields = new Vector();
        }
        this.formFields.addElement(field);
    }

    /**
     * Does nothing while disabled. A pending restart (-17) is anchored to this tick's time before
     * shouldFire compares it, so a restarted timer measures from now. On a match the node is
     * passed to manager.queue instead of firing here.
     */
    public final void apply(int time, boolean force, Context ctx, Node prev) {
        if (!this.enabled) return;
        if (this.startTime == -17) {
            this.startTime = time;
        }
        if (this.shouldFire(time, ctx)) {
            this.manager.queue(this);
            return;
        }
    }

    /**
     * Text setters run before the URL is composed, so form fields read the text they have just
     * set.
     */
    public final void fire() {
        if (this.valueSetters != null) {
            this.applyValueSetters();
        }
        if (this.slots != null) {
            this.applySlots();
        }
        if (this.textSetters != null) {
            this.applyTextSetters();
        }
        if (this.pairSetters != null) {
            this.applyPairSetters();
        }
        this.runHandlers();
        if (this.url == null) return;
        ContentPipe pipe = this.manager.pipe;
        // Kept so the base URL can be restored after the per-fire text is appended.
        String requestUrl = this.url;
        boolean isRemoteUrl = this.url.startsWith("http://") || this.url.startsWith("rtsp://") || this.url.startsWith("https://");
        if (this.formFields != null) {
            if (this.formFields.size() > 0 && this.url.charAt(this.url.length() - 1) != '&' && this.url.charAt(this.url.length() - 1) != '?') {
                if (this.url.indexOf('?') != -1) {
                    this.url = this.url.concat("&");
                } else {
                    this.url = this.url.concat("?");
                }
            }
            for (int i = 0; i < this.formFields.size(); ++i) {
                FormField field = (FormField)this.formFields.elementAt(i);
                // In post mode, a field whose name is a registered key goes into formValues
                // instead of the query.
                if (this.postMode && this.formValues.containsKey(FormField.getFieldName(field))) {
                    TypedValue targetRef = null;
                    // The first field with that name supplies the value, so with duplicate names
                    // the earliest one wins.
                    for (int j = 0; j < this.formFields.size(); ++j) {
                        if (FormField.getFieldName(field).equals(FormField.getFieldName((FormField)this.formFields.elementAt(j)))) {
                            targetRef = FormField.getValueSource((FormField)this.formFields.elementAt(j));
                            break;
                        }
                    }
                    Node targetNode;
                    // Only text elements provide post values; for any other node the stored value
                    // is left unchanged.
                    if (targetRef != null && (targetNode = LinkRegistry.getNode(targetRef)) instanceof TextElement) {
                        String formValue = SceneRunner.encode(((TextElement)targetNode).text, 1);
                        this.formValues.put(FormField.getFieldName(field), formValue);
                    }
                } else {
                    Node theNode = LinkRegistry.getNode(FormField.getValueSource(field));
                    if (theNode instanceof TextElement) {
                        String theValue = ((TextElement)theNode).text;
                        if (isRemoteUrl) {
                            theValue = SceneRunner.encode(theValue, 1);
                        }
                        String theValueEnc = SceneRunner.encode(theValue, 2);
                        this.url = this.url.concat(FormField.getFieldName(field)).concat("=").concat(theValueEnc).concat("&");
                    } else if (theNode instanceof Sprite) {
                        int x = FixedMath.round(((Sprite)theNode).position.x);
                        int y = FixedMath.round(((Sprite)theNode).position.y);
                        String theValue = Integer.toString(x).concat(",").concat(Integer.toString(y));
                        this.url = this.url.concat(FormField.getFieldName(field)).concat("=").concat(theValue).concat("&");
                    }
                }
            }
        }
        // Removes the separator left by the last field, or by a URL that already ended with &.
        if (this.url.charAt(this.url.length() - 1) == '&') {
            this.url = this.url.substring(0, this.url.length() - 1);
        }
        // In post mode the scheme becomes post/posts and the form values follow as multipart parts
        if (this.postMode && (this.url.startsWith("http://") || this.url.startsWith("https://"))) {
            if (this.url.startsWith("http://")) {
                this.url = new StringBuffer().append("post").append(this.url.substring(4)).toString();
            } else if (this.url.startsWith("https://")) {
                this.url = new StringBuffer().append("posts").append(this.url.substring(5)).toString();
            }
            this.url = new StringBuffer().append(this.url).append("?").toString();
            // Hashtable enumeration order is unspecified, so the parts may come out in a different
            // order from the fields.
            Enumeration keys = this.formValues.keys();
            while (keys.hasMoreElements()) {
                String currentKey = (String)keys.nextElement();
                boolean found = false;
                for (int k = 0; k < this.formFields.size(); ++k) {
                    if (currentKey.equals(FormField.getFieldName((FormField)this.formFields.elementAt(k)))) {
                        found = true;
                        break;
                    }
                }
                if (!found) continue;
                // Each part carries the fixed boundary marker and a form-data header naming the
                // key, followed by the stored value.
                this.url = new StringBuffer().append(this.url).append("--STZ\r\ncontent-disposition: form-data; name=\"").append(currentKey).append("\"\r\n\r\n").append(this.formValues.get(currentKey)).append("\r\n").toString();
            }
            if (this.url.length() > 0) {
                this.url = new StringBuffer().append(this.url).append("--STZ--\r\n").toString();
            }
        }
        if (this.url.startsWith("cmd://")) {
            pipe.showMessage(this.url);
            this.url = requestUrl;
            return;
        }
        pipe.setUrl(this.url);
        this.url = requestUrl;
    }

    /**
     * Enter handlers are enabled before exit handlers are disabled, so a node listed in both ends
     * up disabled. References that do not resolve are skipped.
     */
    private void runHandlers() {
        Node node = null;
        if (this.onEnterHandlers != null) {
            int count = this.onEnterHandlers.size();
            for (int i = 0; i < count; ++i) {
                node = LinkRegistry.getNode((TypedValue)this.onEnterHandlers.elementAt(i));
                if (node == null) continue;
                node.setEnabled(true);
            }
        }
        if (this.onExitHandlers != null) {
            int count = this.onExitHandlers.size();
            for (int i = 0; i < count; ++i) {
                node = LinkRegistry.getNode((TypedValue)this.onExitHandlers.elementAt(i));
                if (node == null) continue;
                node.setEnabled(false);
            }
        }
    }

    private void applyValueSetters() {
        int count = this.valueSetters.size();
        Sprite sprite = null;
        for (int i = 0; i < count; ++i) {
            Link link = (Link)this.valueSetters.elementAt(i);
            if (LinkRegistry.getNode(link.target) instanceof Sprite) {
                sprite = (Sprite)LinkRegistry.getNode(link.target);
            } else continue;
            if (link.setsTransform) {
                sprite.setContext(link.transform);
            } else {
                // Writes the clamped result back into the sprite's own position point, then passes
                // that point to setPosition.
                Context.clampPoint(link.transform, sprite.position, sprite.position);
                sprite.setPosition(sprite.position);
            }
        }
    }

    /**
     * Timed nodes get start time -17, which the apply methods of this class and of ObjectPlacement
     * turn into the current time.
     */
    private void applySlots() {
        Node node = null;
        int count = this.slots.size();
        for (int i = 0; i < count; ++i) {
            TypedValue ref = (TypedValue)this.slots.elementAt(i);
            node = LinkRegistry.getNode(ref);
            if (node == null || !node.timed) continue;
            node.setStartTime(-17);
        }
    }

    private void applyTextSetters() {
        Node node = null;
        int count = this.textSetters.size();
        for (int i = 0; i < count; ++i) {
            ResourcePair setter = (ResourcePair)this.textSetters.elementAt(i);
            node = LinkRegistry.getNode(setter.first);
            if (node == null || !(node instanceof TextElement)) continue;
            ((TextElement)node).setText(setter.label);
        }
    }

    private void applyPairSetters() {
        Node leftNode = null;
        Node rightNode = null;
        int count = this.pairSetters.size();
        for (int i = 0; i < count; ++i) {
            ResourcePair setter = (ResourcePair)this.pairSetters.elementAt(i);
            leftNode = LinkRegistry.getNode(setter.first);
            rightNode = LinkRegistry.getNode(setter.second);
            if (leftNode == null || rightNode == null || !(leftNode instanceof TextElement) || !(rightNode instanceof TextElement)) continue;
            ((TextElement)leftNode).appendText(((TextElement)rightNode).text);
        }
    }

    /**
     * Tests three triggers in order: the current key, then the timer, then a pointer inside a hit
     * rectangle.
     */
    private boolean shouldFire(int time, Context ctx) {
        int delay = this.manager.runner.getKey();
        // Key 5 never triggers. Any other key triggers when it is listed, or when code 6 is
        // listed.
        if (delay != 5 && (this.eventCodes.contains(new Integer(delay)) || this.eventCodes.contains(new Integer(6)))) {
            return true;
        }
        // The timer fires once: setting -1 skips this check until the start time is set again.
        if (time >= this.startTime && this.startTime != -1) {
            this.startTime = -1;
            return true;
        }
        if (this.rangeChecks != null) {
            FrameSequencer source;
            Position pos = this.manager.runner.getCurrentPoint();
            if (pos == null) {
                return false;
            }
            // A pointer counts only if its tag is a listed code, or if the tag is 17 and the
            // request is simple.
            if (!this.eventCodes.contains(new Integer(pos.tag)) && (!this.isSimple() || pos.tag != 17)) {
                return false;
            }
            source = this.manager.runner.sceneRoot;
            if (pos != null) {
                return this.matchesRange(ctx, pos.x, pos.y);
            }
            if (source != null && source.target != null) {
                return this.matchesRange(ctx, source.target.position.x, source.target.position.y);
            }
        }
        return false;
    }

    /**
     * True when the list has code 5 or lacks code 6, and contains none of 16, 17, 19 or 20.
     */
    private boolean isSimple() {
        if ((this.eventCodes.contains(new Integer(5)) || !this.eventCodes.contains(new Integer(6))) && !this.eventCodes.contains(new Integer(20)) && !this.eventCodes.contains(new Integer(16)) && !this.eventCodes.contains(new Integer(19)) && !this.eventCodes.contains(new Integer(17))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first rectangle whose mapped center lies within the shifted width and
     * height of (x, y) on both axes.
     */
    private boolean matchesRange(Context ctx, int x, int y) {
        Cursor range = null;
        Point mapped = null;
        for (int i = 0; i < this.rangeChecks.size(); ++i) {
            range = (Cursor)this.rangeChecks.elementAt(i);
            mapped = ctx.mapPoint(range.center);
            if (!FixedMath.lessOrEqual(FixedMath.abs(FixedMath.subtract(mapped.x, x)), FixedMath.unsignedShift(range.width, 1)) || !FixedMath.lessOrEqual(FixedMath.abs(FixedMath.subtract(mapped.y, y)), FixedMath.unsignedShift(range.height, 1))) continue;
            return true;
        }
        return false;
    }

    /**
     * Stream order: link data, an optional start time, 8-bit event codes each followed by a
     * continue bit, an optional URL, the form fields, then the handler records. Both counts are
     * read with countBits bits.
     */
    public static FormRequest read(ContentPipe reader) throws Exception {
        FormRequest request = new FormRequest(reader.registry);
        reader.decodeLink(request);
        if (reader.readBit()) {
            request.setStartTime(reader.readInt32());
        }
        boolean hasMore = true;
        while (hasMore) {
            request.addEventCode(reader.readBits(8));
            hasMore = reader.readBit();
        }
        if (reader.readBit()) {
            request.setUrl(reader.readString()[0]);
        }
        int count = reader.readBits(reader.state.countBits);
        for (int i = 0; i < count; ++i) {
            String fieldName = reader.readString()[0];
            request.addFormField(reader.readRef(), fieldName);
        }
        // Each record holds up to seven optional actions, each gated by one bit, in the order
        // exit, enter, slot, value setter, range check, text setter, pair setter.
        int handlerCount = reader.readBits(reader.state.countBits);
        for (int i = 0; i < handlerCount; ++i) {
            if (reader.readBit()) {
                request.addOnExit(reader.readRef());
            }
            if (reader.readBit()) {
                request.addOnEnter(reader.readRef());
            }
            if (reader.readBit()) {
                request.addSlot(reader.readRef());
            }
            if (reader.readBit()) {
                // Java evaluates arguments left to right, so these reads happen in stream order.
                // The range check's four 12-bit values are center x, center y, width, height.
                request.addValueSetter(reader.readRef(), reader.readTransform(), reader.readBit());
            }
            if (reader.readBit()) {
                request.addRangeCheck(new Point(reader.decodePixels12(reader.readBits(12)), reader.decodePixels12(reader.readBits(12))), reader.decodePixels12(reader.readBits(12)), reader.decodePixels12(reader.readBits(12)));
            }
            if (reader.readBit()) {
                request.addTextSetter(reader.readRef(), reader.readString()[0]);
            }
            if (!reader.readBit()) continue;
            request.addPairSetter(reader.readRef(), reader.readRef());
        }
        return request;
    }

    public final byte[] toBytes() {
        byte[] bytes = new byte[1];
        if (this.enabled) {
            bytes[0] = 1;
        } else {
            bytes[0] = 0;
        }
        return bytes;
    }

    /**
     * Zero disables and any other value enables; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void loadBytes(byte[] data) {
        if (data[0] == 0) {
            this.setEnabled(false);
            return;
        }
        this.setEnabled(true);
    }

    /**
     * Text setters hold one reference and pair setters two; range checks hold none.
     */
    public final void detach() {
        super.detach();
        if (this.formFields != null) {
            for (int i = 0; i < this.formFields.size(); ++i) {
                ContentPipe.releaseRef(FormField.getValueSource((FormField)this.formFields.elementAt(i)));
            }
        }
        if (this.onExitHandlers != null) {
            for (int i = 0; i < this.onExitHandlers.size(); ++i) {
                ContentPipe.releaseRef((TypedValue)this.onExitHandlers.elementAt(i));
            }
        }
        if (this.onEnterHandlers != null) {
            for (int i = 0; i < this.onEnterHandlers.size(); ++i) {
                ContentPipe.releaseRef((TypedValue)this.onEnterHandlers.elementAt(i));
            }
        }
        if (this.slots != null) {
            for (int i = 0; i < this.slots.size(); ++i) {
                ContentPipe.releaseRef((TypedValue)this.slots.elementAt(i));
            }
        }
        if (this.valueSetters != null) {
            for (int i = 0; i < this.valueSetters.size(); ++i) {
                ContentPipe.releaseRef(((Link)this.valueSetters.elementAt(i)).target);
            }
        }
        if (this.textSetters != null) {
            for (int i = 0; i < this.textSetters.size(); ++i) {
                ContentPipe.releaseRef(((ResourcePair)this.textSetters.elementAt(i)).first);
            }
        }
        if (this.pairSetters != null) {
            for (int i = 0; i < this.pairSetters.size(); ++i) {
                ContentPipe.releaseRef(((ResourcePair)this.pairSetters.elementAt(i)).first);
                ContentPipe.releaseRef(((ResourcePair)this.pairSetters.elementAt(i)).second);
            }
        }
    }

    /**
     * The first key switches on post mode. A key already present keeps its value, and a new key
     * starts as an empty string until fire fills it.
     */
    public final void addFormKey(String key) {
        if (this.formValues == null) {
            this.formValues = new Hashtable();
            this.postMode = true;
        }
        if (!this.formValues.containsKey(key)) {
            this.formValues.put(key, "");
        }
    }
}
