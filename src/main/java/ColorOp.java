public final class ColorOp extends ResourceCodec 
{

   public final static String[] names= 
   {
      "rotate\2\1", "scale\2\1", "translate\2\1", "argb\4\1", 
      "rgb\3\1", "getRotation\1\1", "splitColor\1\1", "getScale\1\1", 
      "getTranslation\1\1", "toTransform\1\1", "encodeBooleans\1\1", "encodeFloats\1\1", 
      "encodeInts\1\1", "encodeStrings\1\1", "testBits\2\1", "concat\2\1", 
      "parseBoolean\1\1", "decodeBooleans\1\1", "parseFloat\1\1", "decodeFloats\1\1", 
      "parseInt\1\1", "decodeInts\1\1", "decodeStrings\1\1"
   };
      
   public final static ObjectHashtable operations= new ObjectHashtable();
      
   public ColorOp()  {}
      
   public final boolean matches(ScriptValue candidate)
      throws ScriptException
   {
      if (candidate instanceof Handler)
         return (((Handler) candidate).library instanceof ColorOp);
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
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] m= new int[6];
               int rad= args[pos+1].asFixed();
               int c= FixedMath.cos(rad);
               int s= FixedMath.sin(rad);
               m[0]= c;
               m[1]= -s;
               m[2]= s;
               m[3]= c;
               ctx.result= composeTransform(h, m);
            }
            break;
   		 
         case 1:
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] sc= (int[]) args[pos+1].getTarget().getValue();
               int[] m= new int[6];
               m[0]= sc[0];
               m[3]= sc[1];
               ctx.result= composeTransform(h, m);
            }
            break;
   		 
         case 2:
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] t= (int[]) args[pos+1].getTarget().getValue();
               int[] m= new int[6];
               m[0]= 4096;
               m[3]= 4096;
               m[4]= t[0];
               m[5]= t[1];
               ctx.result= composeTransform(h, m);
            }
            break;
   		 
         case 6:
            {
               int p2= args[pos].asInt();
               ArrayValue v= new ArrayValue();
               v.elements= new IntValue[4];
               v.kind= 2;
               v.elements[0]= new IntValue((p2 >> 24)&0xFF);
               v.elements[0].state= -1;
               v.elements[1]= new IntValue((p2 >> 16)&0xFF);
               v.elements[1].state= -1;
               v.elements[2]= new IntValue((p2 >> 8)&0xFF);
               v.elements[2].state= -1;
               v.elements[3]= new IntValue(p2 & 0xFF);
               v.elements[3].state= -1;
               
               ctx.result= v;
            }
            break;

         case 15:
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] t= (int[]) args[pos+1].getTarget().getValue();
               ctx.result= composeTransform(h, t);
            }
            break;
   		 
         case 5:
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] pu= new int[3];
               if (!fitTransform(h, pu))
                  ctx.result= ScriptContext.EMPTY;
               else
                  ctx.result= new FixedValue(pu[2]);
            }			 
            break;

         case 7:
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] pu= new int[3];
               if (!fitTransform(h, pu))
                  ctx.result= ScriptContext.EMPTY;
               else
               {
                  Transform tr= new Transform();
                  tr.target= new int[2];
                  tr.target[0]= pu[0];
                  tr.target[1]= pu[1];
                  ctx.result= new BlockValue(tr);
               }
            }
            break;

         case 8:
            {
               int[] h= (int[]) args[pos].getTarget().getValue();
               int[] t= new int[2];
               t[0]= h[4];
               t[1]= h[5];
               Transform tr= new Transform();
               tr.target= t;
               ctx.result= new BlockValue(tr);
            }
   		 
            break;

         case 9:
            {
               ScriptValue[] a= args[pos].getElements();
               int[] mark= new int[a.length];
               for (int i= 0; i< a.length; i++)
                  mark[i]= a[i].asFixed();
               Transform tr= new Transform();
               tr.target= mark;
               ctx.result= new BlockValue(tr);
            }
            break;
   		 
         case 3:
            {
               int a= args[pos].asInt();
               int r= args[pos+1].asInt();
               int g= args[pos+2].asInt();
               int b= args[pos+3].asInt();
               a= (a << 24);
               r= (r << 16);
               g= (g << 8);
               int result= a | r | g | b;
               ctx.result= new IntValue(result);
            }
            break;

          case 10:
            ctx.result= encodeArray(args[pos], (byte) 0);
            break;

          case 11:
            ctx.result= encodeArray(args[pos], (byte) 3);
            break;

          case 12:
            ctx.result= encodeArray(args[pos], (byte) 2);
            break;

          case 13:
            ctx.result= encodeArray(args[pos], (byte) 5);
            break;
   
          case 17:
            ctx.result= decodeArray(args[pos].asString(), (byte) 0);
            break;   

          case 19:
            ctx.result= decodeArray(args[pos].asString(), (byte) 3);
            break;   

          case 21:
            ctx.result= decodeArray(args[pos].asString(), (byte) 2);
            break;   

          case 22:
            ctx.result= decodeArray(args[pos].asString(), (byte) 5);
            break;   
        
          case 14:
            if ((args[pos].asInt() & args[pos+1].asInt()) == 0)
               ctx.result= ScriptContext.falseValue;
            else
               ctx.result= ScriptContext.trueValue;
            break;

          case 16:
            if ((args[pos] != ScriptContext.EMPTY) && args[pos].asString().equalsIgnoreCase("true"))
               ctx.result= ScriptContext.trueValue;
            else
               ctx.result= ScriptContext.falseValue;
            break;
                
          case 4:
            {
               int r= args[pos].asInt();
               int g= args[pos+1].asInt();
               int b= args[pos+2].asInt();
               r= (r << 16);
               g= (g << 8);
               int result= 0xFF000000 | r | g | b;
               ctx.result= new IntValue(result);
            }
            break;
                 
         case 18:
            try
            {
               String u= args[pos].asString();
               ctx.result= new FloatValue(Float.parseFloat(u));
            }
            catch (ScriptException e)
            {
               throw e;
            }
            catch (NumberFormatException e)
            {
               throw new ScriptException(29, -1);
            }
            catch (Exception e)
            {
               throw new ScriptException(4, -1);
            }
            break;
                
         case 20:
            try
            {
               String u= args[pos].asString();
               ctx.result= new IntValue(Integer.parseInt(u));
            }
            catch (ScriptException e)
            {
               throw e;
            }
            catch (NumberFormatException e)
            {
               throw new ScriptException(29, -1);
            }
            catch (Exception e)
            {
               throw new ScriptException(4, -1);
            }
            break;   

         default:
            throw new ScriptException(20, -1);
         }
      }
      catch (ArrayIndexOutOfBoundsException x)
      {
         throw new ScriptException(4, -1);
      }
   }
      

   // splits a matrix into scale factors (pu[0], pu[1]) and a rotation angle (pu[2])
   static private boolean fitTransform(int[] h, int[] pu)
   { 
 
      if ((h[2] == 0) && (h[1] == 0))
      {
         pu[0]= h[0];
         pu[1]= h[3];
         pu[2]= 0;
         return true;
      }
      int det= computeDeterminant(h);
      if ((FixedMath.abs(h[0]) > 1) &&
         (FixedMath.abs(h[3]) > 1))
      {
         int ph= FixedMath.atan(FixedMath.divide(h[2], h[0]));
         int mu=- FixedMath.atan(FixedMath.divide(h[1], h[3]));
         if (FixedMath.abs(ph-mu) < 82)
         {
            int si= FixedMath.shift((ph+mu), 1);
            int c= FixedMath.cos(si);
            int s= FixedMath.sin(si);
            pu[2]= si;
            if (FixedMath.abs(c) > FixedMath.abs(s))
            {
               pu[0]= FixedMath.divide(h[0], c);
               pu[1]= FixedMath.divide(h[3], c);
            }
            else
            {
               pu[1]= FixedMath.divide(-h[1], s);
               pu[0]= FixedMath.divide(h[2], s);
            }
            if (pu[1] < 0)
            {
               pu[2]= 12868 - si;
               pu[0]=- pu[0];
            }
            if ((det > 0) && (pu[1] < 0) ||
               (det < 0) && ( pu[1] > 0))
            {
               pu[2]=- si;
               pu[1]=- pu[1];
            }
            return true;
         }
      }
      else if ((FixedMath.abs(h[0]) < 1) &&
         (FixedMath.abs(h[3]) < 1))
      {
         pu[2]= FixedMath.shift(12868, 1);
         pu[0]=- h[1];
         pu[1]= h[2];
         if (pu[0] < 0)
         {
            pu[2]= 12868 - pu[2];
            pu[0]=- pu[0];
         }
         if ((det > 0) && (pu[1] < 0))
         {
            pu[2]=- pu[2];
            pu[1]=- pu[1];
         }
         return true;
      }  
      return false;
   }
      

   static private int computeDeterminant(int[] h)
   {
      return FixedMath.multiply(h[0], h[3])-FixedMath.multiply(h[2], h[1]);
   }
      

   private static ScriptValue composeTransform(int[] h, int[] pu)
   {
      int[] comp= new int[6];
   	   
      // 2x2 product with seven multiplications
      int ctmp1=  FixedMath.multiply(h[0], pu[1]-pu[3]);
      int ctmp2=  FixedMath.multiply(h[0]+h[1], pu[3]);
      int ctmp3=  FixedMath.multiply(h[2]+h[3], pu[0]);
      int ctmp4=  FixedMath.multiply(h[3], pu[2]-pu[0]);
      int ctmp5=  FixedMath.multiply(h[0]+h[3], pu[0]+pu[3]);
      int ctmp6=  FixedMath.multiply(h[1]-h[3], pu[2]+pu[3]);
      int ctmp7=  FixedMath.multiply(h[0]-h[2], pu[0]+pu[1]);
   	   
      // translation part
      comp[4]= FixedMath.multiply(h[0], pu[4]) +
          FixedMath.multiply(h[1], pu[5]) + h[4];
      comp[5]= FixedMath.multiply(h[2], pu[4]) +
          FixedMath.multiply(h[3], pu[5]) + h[5];
   	   
      comp[0] = ctmp4 + ctmp5 + ctmp6 - ctmp2;
      comp[1] = ctmp1 + ctmp2;
      comp[2] = ctmp3 + ctmp4;
      comp[3] = ctmp1 - ctmp3 + ctmp5 - ctmp7;
   	   
      Transform tr= new Transform();
      tr.target= comp;
      return new BlockValue(tr);
         
   }
      

   // serialises an array as a count followed by length-prefixed strings
   private static ScriptValue encodeArray(ScriptValue arg, byte tp)
      throws ScriptException
   {
      int stringArrayCount= 0;
      ArrayValue v;
      try
      {
         v= (ArrayValue) arg;
      }
      catch (ClassCastException e)
      {
         if (arg == ScriptContext.EMPTY)
            throw new ScriptException(8, -1);
         else
            throw new ScriptException(4, -1);
      }
      ScriptValue[] flexiblearray= v.elements;
      int length= flexiblearray.length;
      StringBuffer buf= new StringBuffer();
      if (tp == 5)
      {
         stringArrayCount= length + 1;         
         buf.append((char) stringArrayCount);
      }
      else
         buf.append((char) length);
      if (length == 0)
         return ScriptContext.EMPTY;
      switch (tp)
      {
         case 0:
            {
               for (int j= 0; j < length; j++)
               {
                  int l;
                  String element;
                 
                  if (flexiblearray[j].asInt() == 0)
                  {
                     element= "false";
                     l= 5;
                  }
                  else
                  {
                     element= "true";
                     l= 4;
                  }
                  buf.append((char) l);
                  buf.append(element);
               }
               
            }
            break;
         case 2:
            {
               for (int j= 0; j < length; j++)
               {
                  String elem= Integer.toString(flexiblearray[j].asInt());
                  int len;
                  if ((len= elem.length()) > 0xFFFF)
                  {
                     throw new ScriptException(4, -1);
                  }
                  buf.append((char) len);
                  buf.append(elem);
               }
            }
            break;

         case 3:
            {
               for (int j= 0; j < length; j++)
               {
                  String elem= Float.toString(flexiblearray[j].asFloat());
                  int len;
                  if ((len= elem.length()) > 0xFFFF)
                  {
                     throw new ScriptException(4, -1);
                  }
                  buf.append((char) len);
                  buf.append(elem);
               }
            }
            break;

         case 5:
            {
               for (int j= 0; j < length; j++)
               {
                  String elem= flexiblearray[j].asString();
                  int len;
                  if ((len= elem.length()) > 0xFFFF)
                  {
                     throw new ScriptException(4, -1);
                  }
                  buf.append((char) (len+1));
                  buf.append(elem);
               }
            }
            break;

         default:
            break;
      } 
      return new StringValue(buf.toString());
   }
               
   private static ArrayValue decodeArray(String s, byte tp)
      throws ScriptException
   {
      int l= (int) s.charAt(0);
      int i= 1;
      if (tp == 5)
         l--;
      ArrayValue v= new ArrayValue();
      v.elements= new ScriptValue[l];
      v.kind= tp;
      try
      {
         switch (tp)
         {
            case 0:
               for (int j= 0; j < l; j++)
               {
                  char len= s.charAt(i++);
                  String s1= s.substring(i, i + len);
                  if (s1.equalsIgnoreCase("true"))
                     v.elements[j]= ScriptContext.trueValue;
                  else
                     v.elements[j]= ScriptContext.falseValue;
                  i+= len;
               }
               break;

            case 5:
               for (int j= 0; j< l; j++)
               {
                  int len=((int) s.charAt(i++)-1);
                  String s1= s.substring(i, i + len);
                  v.elements[j]= new StringValue(s1);
                  v.elements[j].state= -1;
                  i+= len;
               }
               break;
   
            case 3:
               for (int j= 0; j< l; j++)
               {
                  char len= s.charAt(i++);
                  String s1= s.substring(i, i + len);
                  v.elements[j]= new FloatValue(Float.parseFloat(s1));
                  v.elements[j].state= -1;
                  i+= len;
               }
               break;					
            case 2:
               for (int j= 0; j< l; j++)
               {
                  char len= s.charAt(i++);
                  String s1= s.substring(i, i + len);
                  v.elements[j]= new IntValue(Integer.parseInt(s1));
                  v.elements[j].state= -1;
                  i+= len;
               }
               break;

            default:
               break;
         }
         return v;
      }
      catch (NumberFormatException e)
      {
         throw new ScriptException(29, -1);
      }
      catch (IndexOutOfBoundsException e)
      {
         throw new ScriptException(29, -1);
      }
   }

   public final String getName()
   {
      return "Color\0\0".substring(0, "Color\0\0".length()-2);
   }		
   
   public final ObjectHashtable getOperations()
   {
      return operations;
   }
      
}
