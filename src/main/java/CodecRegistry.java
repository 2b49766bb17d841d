/**
 * Registers ten script libraries and maps operations back to names. registerHandlers repeats one
 * step per library: ResourceCodec.loadAll fills the library's static operations table from its
 * names array, and a new instance is wrapped in a Handler. That Handler is stored in the caller's
 * table under the encoded library name and its hash, and in the shared handlers array.
 * extractEntry works the other way, turning an operation object into a library name and an
 * operation name.
 */
public final class CodecRegistry
{
      
   /**
    * Indexed by registration slot: registerHandlers fills slots 1 to 10 in a fixed order and never
    * writes slot 0, so it stays null.
    */
   public static final Handler[] handlers= new Handler[11];

   public static void registerHandlers(ObjectHashtable table)
      throws ScriptException
   {
      try
      {
         Handler handler;
         byte[] key;
            
         // Each library's operations are loaded before its Handler is stored. If a later library
         // fails, the ones already stored stay in the table and in handlers.
         ResourceCodec.loadAll(PriorityOp.names, PriorityOp.operations);
         handler= new Handler(new PriorityOp());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Priority\0\0")), key, handler);
         handlers[1]= handler;
            
         ResourceCodec.loadAll(Trig.names, Trig.operations);
         handler= new Handler(new Trig());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Trig\0\0")), key, handler);
         handlers[2]= handler;
            
         ResourceCodec.loadAll(ScriptOp.names, ScriptOp.operations);
         handler= new Handler(new ScriptOp());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("System\0\0")), key, handler);
         handlers[3]= handler;
            
         ResourceCodec.loadAll(MapOp.names, MapOp.operations);
         handler= new Handler(new MapOp());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Map\0\0")), key, handler);
         handlers[4]= handler;
            
         ResourceCodec.loadAll(VectorSequence.names, VectorSequence.operations);
         handler= new Handler(new VectorSequence());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Vector\0\0")), key, handler);
         handlers[5]= handler;
            
         ResourceCodec.loadAll(ProcOp.names, ProcOp.operations);
         handler= new Handler(new ProcOp());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Process\0\0")), key, handler);
         handlers[6]= handler;
            
         ResourceCodec.loadAll(NumericOp.names, NumericOp.operations);
         handler= new Handler(new NumericOp());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Fixed\0\0")), key, handler);
         handlers[7]= handler;
            
         ResourceCodec.loadAll(ColorOp.names, ColorOp.operations);
         handler= new Handler(new ColorOp());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Color\0\0")), key, handler);
         handlers[8]= handler;
            
         ResourceCodec.loadAll(Transform.names, Transform.operations);
         handler= new Handler(new Transform());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Transform\0\0")), key, handler);
         handlers[9]= handler;
            
         ResourceCodec.loadAll(ErrorValue.names, ErrorValue.operations);
         handler= new Handler(new ErrorValue());
         table.put(ResourceCodec.hashName(key= ResourceCodec.encodeName("Error\0\0")), key, handler);
         handlers[10]= handler;
      }
      catch (ScriptException e)
      {
         // Any ScriptException raised while loading or registering is replaced by code 9, so the
         // original code is not passed on.
         throw new ScriptException(9, -1);
      }
   }

   /**
    * Returns {library name, operation name} by finding the key that maps to op in the library's
    * operations table. Returns null when the library has no table or op is not in it.
    */
   public static String[] extractEntry(ResourceCodec library, ChainedOp op)
   {
      ObjectHashtable table;
      if ((table= library.getOperations()) != null)
      {
         byte[] key;
         String name= null;
         if ((key= table.keyOf(op)) != null)
         {
            String encoded= new String(key);
            // Drops the last four characters of the key, which new String(key) decodes with the
            // platform default charset.
            name= encoded.substring(0, encoded.length() - 4);
            return new String[] 
            {
               library.getName(), name
            };
         }
      }
      return null;
   }
      
}
