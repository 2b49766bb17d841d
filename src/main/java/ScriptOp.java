/*
 * Runtime-services library for script logging, clock, page matching, variable tables, error
 * values, properties and collection. invoke writes answers to ctx.result. Each instance keeps
 * logKey across calls, so setLogKey must run before log has any effect. Script errors pass through
 * with their own codes, and any other exception inside invoke is reported as error 24.
 */
import java.util.Hashtable;

public final class ScriptOp extends ResourceCodec 
{

   public final static String[] names= 
   {
      "setLogKey\1\0", "clear\0\0", "time\0\1", "matchesPage\3\1", 
      "resetVariables\1\1", "gc\0\0", "getProperty\1\1", "log\1\0", 
      "error\3\1", "errorCode\1\1", "errorMessage\1\1"
   };
          
   public final static ObjectHashtable operations= new ObjectHashtable();
      
   /**
    * Name of the setting that log appends to; it stays null until setLogKey runs, and while it is
    * null, log does nothing.
    */
   private String logKey= null;
      
   public ScriptOp()  {}
      
   public final boolean matches(ScriptValue candidate)
      throws ScriptException
   {
      if (candidate instanceof Handler)
         return (((Handler) candidate).library instanceof ScriptOp);
      else
         return false;
   }
      
   public final ChainedOp load(int hash, byte[] key, int offset, int length)
      throws ScriptException
   {
      return (ChainedOp) operations.get(hash, key, offset, length);
   }

   public final void invoke(ScriptContext ctx, ChainedOp op, ScriptValue[] args, int pos)
      throws ScriptException
   {
      try
      {
         switch (op.index)
         {
      
         case 0:
            logKey= args[pos].asString();
            break;
         
         case 2:
            // Seconds since the epoch: the division drops milliseconds, and the cast truncates to
            // int.
            ctx.result= new IntValue((int) (System.currentTimeMillis()/1000));
            break;

         case 3:
            {
               Hashtable params= new Hashtable();
               ScriptValue[] keys= args[pos+1].getElements();
               ScriptValue[] vals= args[pos+2].getElements();
               // Walking backwards makes the first occurrence of a duplicate key win, because its
               // put comes last. Keys [a, a] with values [1, 2] map a to 1. A values array shorter
               // than keys ends as error 24.
               for (int i= keys.length-1; i>= 0; i--)
                  params.put(keys[i].asString(), vals[i].asString());
               if (ctx.frame.matchesTable(args[pos].asString(), params))
                  ctx.result= ScriptContext.trueValue;
               else
                  ctx.result= ScriptContext.falseValue;   
            }
            break;

         case 4:
            {
               // the argument selects which variable tables are cleared and re-applied
               switch (args[pos].asInt())
               {
                  // The codes add up like bits: 1 clears locals, 2 re-applies the local store, 4
                  // clears globals, and 8 re-applies the global store. Only 1, 2, 3, 4, 8, 12 and
                  // 15 are accepted, and in each combined code clearing runs before applying.
                  case 1:
                     ctx.scope.variables.clearLocal();
                     break;
                  case 2:
                     ctx.localStore.apply(ctx.scope.variables);
                     break;
                  case 3:
                     ctx.scope.variables.clearLocal();
                     ctx.localStore.apply(ctx.scope.variables);
                     break;
                  case 4:
                     ctx.scope.variables.clearGlobal();
                     break;
                  case 8:
                     ctx.globalStore.apply(ctx.scope.variables);
                     break;
                  case 12:
                     ctx.scope.variables.clearGlobal();
                     ctx.globalStore.apply(ctx.scope.variables);
                     break;
                  case 15:
                     ctx.scope.variables.clearGlobal();
                     ctx.globalStore.apply(ctx.scope.variables);
                     ctx.scope.variables.clearLocal();
                     ctx.localStore.apply(ctx.scope.variables);
                     break;
                  default:
                     throw new ScriptException(4, -1);
               }
               ctx.result= ScriptContext.DONE;
            }
            break;

         case 7:
            {
               // EMPTY is logged as BLANK's text. Each entry is appended after a newline to the
               // setting's current value, and a failure reading or writing the setting is dropped,
               // so logging does not stop the script.
               String data= (args[pos] == ScriptContext.EMPTY ? ScriptContext.BLANK : args[pos]).asString();
               if (logKey != null)
               {
                  try
                  {
                     String v= ctx.frame.settings.getSetting(logKey);
                     ctx.frame.settings.putSetting(logKey, v + '\n' + data);
                  }
                  catch (Exception ig) 
                  { }
               }
            }
            break;
			  
         case 1:
            ctx.clear();
            break;
			
         case 9: 
            // A non-error argument raises ClassCastException, which is reported as error 24.
            ctx.result= new IntValue(((ErrorValue) args[pos].getTarget()).code);
            break;
			
         case 10:
            ctx.result= ((ErrorValue) args[pos].getTarget()).message;
            break;
			   
         case 8:
            // The two value arguments are marked with state -1, then passed to ErrorValue.create
            // with a new ScriptException carrying the given code.
            ScriptException error= new ScriptException(args[pos].asInt(), -1);
            args[pos+1].state= -1;
            args[pos+2].state= -1;
            ctx.result= ErrorValue.create(error, args[pos+1], args[pos+2]);
            break;
			
         case 6:
            {
               String result= null;
               // Only selectors 10, 11 and 20 are handled; any other gives error 4, and a null
               // answer becomes EMPTY.
               switch (args[pos].asInt())
               {
                  case 10:
                     result= "" + ctx.currentPosition();
                     break;
                  case 11:
                     result= (ctx.errorValue == null) ?
                        "No Error" : ctx.describe(ctx.errorValue);
                     break;
                  case 20:
                     result= ctx.frame.getContentUrl();
                     break;
                  default:
                     throw new ScriptException(4, -1);
               }
               if (result != null)
                  ctx.result= new StringValue(result);
               else
                  ctx.result= ScriptContext.EMPTY;
            }
            break;
	                
         case 5:
            System.gc();
            break;

         default:
            throw new ScriptException(20, -1);
         }
      }
      catch (ScriptException e)
      {
         // Script errors are rethrown unchanged so their codes survive the catch-all below.
         throw e;
      }
      catch (Exception e)
      {
         throw new ScriptException(24, -1);
      }
   }
   
   public final String getName()
   {
      return "System\0\0".substring(0, "System\0\0".length()-2);
   }
      
   public final ObjectHashtable getOperations()
   {
      return operations;
   }
      
}
