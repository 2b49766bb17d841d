/**
 * Fixed-point number library in which each instance holds one value, 0 unless given to the
 * constructor. invoke compares that value with the argument's asFixed form, passes it to
 * Trig.apply with the argument as an int selector, rounds it to an int, or takes its square root,
 * writing each answer to ctx.result. createResource supplies a new FixedValue.
 */
public final class NumericOp extends ResourceCodec 
{

   public final static String[] names= 
   {
      "equals\1\1", "greaterThan\1\1", "lessThan\1\1", "trig\1\1", 
      "round\0\1", "sqrt\0\1"
   };
          
   public final static ObjectHashtable operations= new ObjectHashtable();
      
   /**
    * This is the operand of every operation below and is compared directly against asFixed
    * results.
    */
   public int value;
      
   public NumericOp()  
   { 
      value= 0; 
   }
      
   public NumericOp(int value)
   {
      this.value= value;
   }
      

   public final ScriptValue createResource()
      throws ScriptException
   {
      return new FixedValue();
   }

      
   public final boolean matches(ScriptValue candidate)
      throws ScriptException
   {
      if (candidate instanceof Handler)
         return (((Handler) candidate).library instanceof NumericOp);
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

      switch (op.index)
      {
      
      case 0:
         ctx.result= (value == args[pos].asFixed()) ? ScriptContext.trueValue : ScriptContext.falseValue;
         break;

      case 1:
         ctx.result= (value > args[pos].asFixed()) ? ScriptContext.trueValue : ScriptContext.falseValue;
         break;

      case 2:
         ctx.result= (value < args[pos].asFixed()) ? ScriptContext.trueValue : ScriptContext.falseValue;
         break;

      // For example, value 8192 reaches Trig.apply as 2.0; the double result is scaled back by
      // 4096 and the int cast truncates it toward zero.
      case 3:
         // fixed point values use 4096 as one
         ctx.result= new FixedValue((int)  
            (4096.0*Trig.apply(value/4096.0, args[pos].asInt())));
         break;
                
      case 4:
         ctx.result= new IntValue(FixedMath.round(value));
         break;
                
      case 5:
         // A negative value gives error 5 instead of a square root.
         if (0 > value)
            throw new ScriptException(5, -1);
         else
            ctx.result= new FixedValue(FixedMath.sqrt(value));
         break;
                
      default:
         throw new ScriptException(20, -1);
      }
   }

   public final String getName()
   {
      return "Fixed\0\0".substring(0, "Fixed\0\0".length()-2);
   }

   public final ObjectHashtable getOperations()
   {
      return operations;
   }
      
}
