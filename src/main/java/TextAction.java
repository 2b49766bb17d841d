/**
 * Sets a text element's content once. When enabled, apply resolves the target through LinkRegistry
 * and, if it is a TextElement, passes the stored text and the element's current text to the
 * runner's promptText, then sets the result. It then disables itself. read fills the target and
 * the optional text from the pipe, and detach releases the target.
 */
public final class TextAction extends Node {
   public String text;
   public TypedValue target;

   private TextAction(LinkRegistry registry) {
      super(registry);
      this.text = null;
      this.target = null;
   }

   public final void apply(int time, boolean force, Context ctx, Node parent) {
      if (this.enabled) {
         if (this.target != null) {
            Node node = LinkRegistry.getNode(this.target);
            if (node != null && node instanceof TextElement) {
               String formatted = this.manager.runner.promptText(this.text, ((TextElement)node).text);
               ((TextElement)node).setText(formatted);
            }
         }

         this.setEnabled(false);
      }

   }

   public static TextAction read(ContentPipe pipe) throws Exception {
      TextAction action = new TextAction(pipe.registry);
      pipe.decodeLink(action);
      action.target = pipe.readRef();
      if (pipe.readBit()) {
         action.text = pipe.readString()[0];
      }

      return action;
   }

   public final void detach() {
      super.detach();
      ContentPipe.releaseRef(this.target);
   }
}
