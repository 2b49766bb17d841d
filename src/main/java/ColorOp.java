/**
 * Script library of 2D transform, colour and array-serialisation operations, with fixed-point
 * values using 4096 as one. invoke dispatches on op.index. Transform cases read a six-int matrix
 * from an argument's target: a row-major 2x2 in slots 0 to 3 and a translation in slots 4 and 5.
 * They build results through composeTransform, or take a matrix apart through fitTransform. Colour
 * cases pack and split 32-bit ints. The encode and decode cases convert between arrays and a
 * length-prefixed string through encodeArray and decodeArray.
 */
public final class ColorOp extends ResourceCodec 
{

   /**
    * Entries line up by position with the case numbers in invoke; for example, entry 6 is
    * splitColor and case 6 splits a colour. In each entry, the first escaped character equals the
    * number of arguments its case reads, starting at pos.
    */
   public final static String[] names= 
   {
      "rotate\2\1", "scale\2\1", "translate\2\1", "argb\4\1", 
      "rgb\3\1", "getRotation\1\1", "splitColor\1\1", "getScale\1\1", 
      "getTranslation\1\1", "toTransform\1\1", "encodeBooleans\1\1", "encodeFloats\1\1", 
      "encodeInts\1\1", "encodeStrings\1\1", "testBits\2\1", "concat\2\1", 
      "parseBoolean\1\1", "decodeBooleans\1\1", "parseFloat\1\1", "decodeFloats\1\1", 
      "parseInt\1\1", "decodeInts\1\1", "decodeStrings\1\1"
   };
      
   /**
    * Shared by every ColorOp instance; registration fills it from names through
    * ResourceCodec.loadAll, and load and getOperations read it.
    */
   public final static ObjectHashtable operations= new ObjectHashtable();
      
   public ColorOp()  {}
      
   /**
    * True only for a Handler whose library is a ColorOp; a Handler for any other library does not
    * match.
    */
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
         // Every case writes its answer to ctx.result and leaves the argument values untouched.
         switch (op.index)
         {	 
   		 
         // rotate builds the pure rotation [c, -s; s, c] with zero translation and composes it as
         // matrix times rotation. The rotation therefore acts on points before the existing
         // matrix.
         case 0:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] m= new int[6];
               int rad= args[pos+1].asFixed();
               int c= FixedMath.cos(rad);
               int s= FixedMath.sin(rad);
               m[0]= c;
               m[1]= -s;
               m[2]= s;
               m[3]= c;
               ctx.result= composeTransform(matrix, m);
            }
            break;
   		 
         // scale puts the vector's first two entries on the diagonal. The new int[6] leaves the
         // off-diagonal and translation slots at zero.
         case 1:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] sc= (int[]) args[pos+1].getTarget().getValue();
               int[] m= new int[6];
               m[0]= sc[0];
               m[3]= sc[1];
               ctx.result= composeTransform(matrix, m);
            }
            break;
   		 
         // translate puts 4096 on the diagonal, so the linear part is the identity and only (t[0],
         // t[1]) is added as a translation.
         case 2:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] t= (int[]) args[pos+1].getTarget().getValue();
               int[] m= new int[6];
               m[0]= 4096;
               m[3]= 4096;
               m[4]= t[0];
               m[5]= t[1];
               ctx.result= composeTransform(matrix, m);
            }
            break;
   		 
         // splitColor returns [a, r, g, b] from the high byte down; for example, 0x80FF4010 gives
         // 128, 255, 64, 16. Kind 2 is the same tag that the integer encode and decode cases use.
         case 6:
            {
               int color= args[pos].asInt();
               ArrayValue v= new ArrayValue();
               v.elements= new IntValue[4];
               v.kind= 2;
               v.elements[0]= new IntValue((color >> 24)&0xFF);
               v.elements[0].state= -1;
               v.elements[1]= new IntValue((color >> 16)&0xFF);
               v.elements[1].state= -1;
               v.elements[2]= new IntValue((color >> 8)&0xFF);
               v.elements[2].state= -1;
               v.elements[3]= new IntValue(color & 0xFF);
               v.elements[3].state= -1;
               
               ctx.result= v;
            }
            break;

         // concat composes two full matrices, first argument on the left, in the same order as
         // rotate, scale and translate.
         case 15:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] t= (int[]) args[pos+1].getTarget().getValue();
               ctx.result= composeTransform(matrix, t);
            }
            break;
   		 
         // getRotation returns the angle fitted by fitTransform as a fixed-point value, or EMPTY
         // when the matrix cannot be split.
         case 5:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] parts= new int[3];
               if (!fitTransform(matrix, parts))
                  ctx.result= ScriptContext.EMPTY;
               else
                  ctx.result= new FixedValue(parts[2]);
            }			 
            break;

         // getScale returns the two fitted scale factors as a two-entry Transform, or EMPTY under
         // the same condition as getRotation.
         case 7:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] parts= new int[3];
               if (!fitTransform(matrix, parts))
                  ctx.result= ScriptContext.EMPTY;
               else
               {
                  Transform tr= new Transform();
                  tr.target= new int[2];
                  tr.target[0]= parts[0];
                  tr.target[1]= parts[1];
                  ctx.result= new BlockValue(tr);
               }
            }
            break;

         // getTranslation copies slots 4 and 5 directly, so unlike getRotation and getScale it
         // never yields EMPTY.
         case 8:
            {
               int[] matrix= (int[]) args[pos].getTarget().getValue();
               int[] t= new int[2];
               t[0]= matrix[4];
               t[1]= matrix[5];
               Transform tr= new Transform();
               tr.target= t;
               ctx.result= new BlockValue(tr);
            }
   		 
            break;

         // toTransform converts each element with asFixed, giving a Transform whose length equals
         // the array's.
         case 9:
            {
               ScriptValue[] a= args[pos].getElements();
               int[] values= new int[a.length];
               for (int i= 0; i< a.length; i++)
                  values[i]= a[i].asFixed();
               Transform tr= new Transform();
               tr.target= values;
               ctx.result= new BlockValue(tr);
            }
            break;
   		 
         // argb packs four ints with shifts and OR and no masking. Components in 0..255 give the
         // usual layout: 255, 16, 32, 64 gives 0xFF102040. A larger component spills into the
         // neighbouring byte.
         case 3:
            {
               int a= args[pos].asInt();
               int r= args[pos+1].asInt();
               int g= args[pos+2].asInt();
               int b= args[pos+3].asInt();
               a= (a << 24);
               r= (r << 16);
               g= (g << 8);
               ctx.result= new IntValue(a | r | g | b);
            }
            break;

          // The encode cases (10 to 13) and decode cases (17, 19, 21, 22) pair up by kind tag: 0
          // booleans, 3 floats, 2 ints, 5 strings. A string produced by one encode case reads back
          // with the decode case of the same tag.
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
        
          // testBits is true when the two ints share any set bit: 6 and 3 share bit 1 and give
          // true, while 4 and 3 give false.
          case 14:
            if ((args[pos].asInt() & args[pos+1].asInt()) == 0)
               ctx.result= ScriptContext.falseValue;
            else
               ctx.result= ScriptContext.trueValue;
            break;

          // parseBoolean checks EMPTY first, so asString is never called on it. Only a
          // case-insensitive "true" gives true; every other string gives false.
          case 16:
            if ((args[pos] != ScriptContext.EMPTY) && args[pos].asString().equalsIgnoreCase("true"))
               ctx.result= ScriptContext.trueValue;
            else
               ctx.result= ScriptContext.falseValue;
            break;
                
          // rgb works like argb but forces alpha to 0xFF; for example, 16, 32, 64 gives
          // 0xFF102040.
          case 4:
            {
               int r= args[pos].asInt();
               int g= args[pos+1].asInt();
               int b= args[pos+2].asInt();
               r= (r << 16);
               g= (g << 8);
               ctx.result= new IntValue(0xFF000000 | r | g | b);
            }
            break;
                 
         // A ScriptException from asString is rethrown unchanged before the general catch could
         // turn it into error 4. Only a malformed number becomes error 29.
         case 18:
            try
            {
               ctx.result= new FloatValue(Float.parseFloat(args[pos].asString()));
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
                
         // Uses the same error mapping as parseFloat; text such as "1.5", or a value beyond the
         // int range, fails with error 29.
         case 20:
            try
            {
               ctx.result= new IntValue(Integer.parseInt(args[pos].asString()));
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
            // An index with no case gives error 20.
            throw new ScriptException(20, -1);
         }
      }
      catch (ArrayIndexOutOfBoundsException x)
      {
         // Too few arguments, or a matrix or vector argument with too few entries, ends here as
         // error 4.
         throw new ScriptException(4, -1);
      }
   }
      

   // splits a matrix into scale factors (parts[0], parts[1]) and a rotation angle (parts[2])
   static private boolean fitTransform(int[] m, int[] parts)
   { 
 
      // Zero off-diagonals mean no rotation, so the diagonal is taken as the scale: [2, 0; 0, 3]
      // fits as scales 2 and 3 at angle 0, and negative scales are kept as they are.
      if ((m[2] == 0) && (m[1] == 0))
      {
         parts[0]= m[0];
         parts[1]= m[3];
         parts[2]= 0;
         return true;
      }
      // The sign of the determinant decides below which scale carries a reflection.
      int det= computeDeterminant(m);
      if ((FixedMath.abs(m[0]) > 1) &&
         (FixedMath.abs(m[3]) > 1))
      {
         // For a rotation times a scale, m[2]/m[0] and -m[1]/m[3] both reduce to s/c, so the two
         // atan estimates are equal.
         int angle1= FixedMath.atan(FixedMath.divide(m[2], m[0]));
         int angle2=- FixedMath.atan(FixedMath.divide(m[1], m[3]));
         // The two estimates must differ by less than 82 fixed-point units. Columns that are not
         // perpendicular give a larger gap and end in false.
         if (FixedMath.abs(angle1-angle2) < 82)
         {
            int angle= FixedMath.shift((angle1+angle2), 1);
            int c= FixedMath.cos(angle);
            int s= FixedMath.sin(angle);
            parts[2]= angle;
            // Scales are recovered by dividing either the diagonal by cos or the off-diagonals by
            // sin, whichever divisor has the larger magnitude, so it is never near zero.
            if (FixedMath.abs(c) > FixedMath.abs(s))
            {
               parts[0]= FixedMath.divide(m[0], c);
               parts[1]= FixedMath.divide(m[3], c);
            }
            else
            {
               parts[1]= FixedMath.divide(-m[1], s);
               parts[0]= FixedMath.divide(m[2], s);
            }
            // A negative y scale is folded into the angle: the angle becomes 12868 minus it, and
            // the x scale changes sign.
            if (parts[1] < 0)
            {
               parts[2]= 12868 - angle;
               parts[0]=- parts[0];
            }
            // If the determinant's sign still disagrees with the y scale's sign, the angle is
            // negated and the y scale is flipped.
            if ((det > 0) && (parts[1] < 0) ||
               (det < 0) && ( parts[1] > 0))
            {
               parts[2]=- angle;
               parts[1]=- parts[1];
            }
            return true;
         }
      }
      else if ((FixedMath.abs(m[0]) < 1) &&
         (FixedMath.abs(m[3]) < 1))
      {
         parts[2]= FixedMath.shift(12868, 1);
         parts[0]=- m[1];
         parts[1]= m[2];
         if (parts[0] < 0)
         {
            parts[2]= 12868 - parts[2];
            parts[0]=- parts[0];
         }
         if ((det > 0) && (parts[1] < 0))
         {
            parts[2]=- parts[2];
            parts[1]=- parts[1];
         }
         return true;
      }  
      // Any other case gives false: one diagonal zero and the other not, a diagonal of magnitude
      // exactly 1, or estimates that disagree.
      return false;
   }
      

   static private int computeDeterminant(int[] m)
   {
      // This is negative when the matrix mirrors, which drives the sign checks in fitTransform.
      return FixedMath.multiply(m[0], m[3])-FixedMath.multiply(m[2], m[1]);
   }
      

   /**
    * Returns m times n as a new Transform. The translation is m applied to n's translation, plus
    * m's own, so n acts first and m second. Neither input array is written.
    */
   private static ScriptValue composeTransform(int[] m, int[] n)
   {
      int[] comp= new int[6];
   	   
      // 2x2 product with seven multiplications
      int p1=  FixedMath.multiply(m[0], n[1]-n[3]);
      int p2=  FixedMath.multiply(m[0]+m[1], n[3]);
      int p3=  FixedMath.multiply(m[2]+m[3], n[0]);
      int p4=  FixedMath.multiply(m[3], n[2]-n[0]);
      int p5=  FixedMath.multiply(m[0]+m[3], n[0]+n[3]);
      int p6=  FixedMath.multiply(m[1]-m[3], n[2]+n[3]);
      int p7=  FixedMath.multiply(m[0]-m[2], n[0]+n[1]);
   	   
      // translation part
      comp[4]= FixedMath.multiply(m[0], n[4]) +
          FixedMath.multiply(m[1], n[5]) + m[4];
      comp[5]= FixedMath.multiply(m[2], n[4]) +
          FixedMath.multiply(m[3], n[5]) + m[5];
   	   
      // In exact arithmetic each entry expands to the row-by-column sum: comp[1] = p1 + p2 = m0(n1
      // - n3) + (m0 + m1)n3 = m0·n1 + m1·n3.
      comp[0] = p4 + p5 + p6 - p2;
      comp[1] = p1 + p2;
      comp[2] = p3 + p4;
      comp[3] = p1 - p3 + p5 - p7;
   	   
      Transform tr= new Transform();
      tr.target= comp;
      return new BlockValue(tr);
         
   }
      

   // serialises an array as a count followed by length-prefixed strings
   private static ScriptValue encodeArray(ScriptValue arg, byte kind)
      throws ScriptException
   {
      // The output is one count character, then for each element a length character and its text.
      // Ints [12, -3] give 2, 2, "12", 2, "-3". Strings add 1 to the count and to each length, so
      // ["ab"] gives 2, 3, "ab"; decodeArray subtracts these again.
      ArrayValue v;
      try
      {
         v= (ArrayValue) arg;
      }
      catch (ClassCastException e)
      {
         // A non-array argument fails: EMPTY gives error 8, and any other value gives error 4.
         if (arg == ScriptContext.EMPTY)
            throw new ScriptException(8, -1);
         else
            throw new ScriptException(4, -1);
      }
      ScriptValue[] elements= v.elements;
      int length= elements.length;
      StringBuffer buf= new StringBuffer();
      if (kind == 5)
      {
         buf.append((char) (length + 1));
      }
      else
         buf.append((char) length);
      // An empty array yields EMPTY instead of a string holding only the count.
      if (length == 0)
         return ScriptContext.EMPTY;
      switch (kind)
      {
         case 0:
            {
               for (int j= 0; j < length; j++)
               {
                  int l;
                  String element;
                 
                  // asInt 0 writes "false" and anything else writes "true", so the length
                  // character is 5 or 4.
                  if (elements[j].asInt() == 0)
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
                  String elem= Integer.toString(elements[j].asInt());
                  int len;
                  // A length above 0xFFFF cannot fit in one char, so it is rejected with error 4.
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
                  String elem= Float.toString(elements[j].asFloat());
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
                  String elem= elements[j].asString();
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
               
   /**
    * Reverses encodeArray for the same kind tag. It reads the count from the first character, then
    * for each element a length character and that many characters, moving i past both.
    */
   private static ArrayValue decodeArray(String s, byte kind)
      throws ScriptException
   {
      int l= s.charAt(0);
      int i= 1;
      // String encodings store the count plus one, so one is taken off here, and again from each
      // element length below.
      if (kind == 5)
         l--;
      ArrayValue v= new ArrayValue();
      v.elements= new ScriptValue[l];
      v.kind= kind;
      try
      {
         switch (kind)
         {
            case 0:
               for (int j= 0; j < l; j++)
               {
                  char len= s.charAt(i++);
                  String item= s.substring(i, i + len);
                  // Booleans reuse the shared trueValue and falseValue, so unlike the other kinds
                  // their state is not set. Any text other than "true", in any case, decodes as
                  // false.
                  if (item.equalsIgnoreCase("true"))
                     v.elements[j]= ScriptContext.trueValue;
                  else
                     v.elements[j]= ScriptContext.falseValue;
                  i+= len;
               }
               break;

            case 5:
               for (int j= 0; j< l; j++)
               {
                  int len= s.charAt(i++)-1;
                  String item= s.substring(i, i + len);
                  v.elements[j]= new StringValue(item);
                  v.elements[j].state= -1;
                  i+= len;
               }
               break;
   
            case 3:
               for (int j= 0; j< l; j++)
               {
                  char len= s.charAt(i++);
                  String item= s.substring(i, i + len);
                  v.elements[j]= new FloatValue(Float.parseFloat(item));
                  v.elements[j].state= -1;
                  i+= len;
               }
               break;					
            case 2:
               for (int j= 0; j< l; j++)
               {
                  char len= s.charAt(i++);
                  String item= s.substring(i, i + len);
                  v.elements[j]= new IntValue(Integer.parseInt(item));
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
         // Unparsable numbers, and lengths that run past the end of s, both become error 29.
         throw new ScriptException(29, -1);
      }
      catch (IndexOutOfBoundsException e)
      {
         throw new ScriptException(29, -1);
      }
   }

   public final String getName()
   {
      // Strips the two trailing characters from the literal that registerHandlers encodes, giving
      // "Color".
      return "Color\0\0".substring(0, "Color\0\0".length()-2);
   }		
   
   public final ObjectHashtable getOperations()
   {
      return operations;
   }
      
}
