public final class CodecRegistry
{
      
   public static final Handler[] handlers= new Handler[11];

   public static void registerHandlers(ObjectHashtable table)
      throws ScriptException
   {
      try
      {
         Handler hand;
         byte[] opn;
            
         PriorityOp r1= new PriorityOp();
         ResourceCodec.loadAll(PriorityOp.names, PriorityOp.operations);
         hand= new Handler(r1);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Priority\0\0")), opn, hand);
         handlers[1]= hand;
            
         Trig r2= new Trig();
         ResourceCodec.loadAll(Trig.names, Trig.operations);
         hand= new Handler(r2);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Trig\0\0")), opn, hand);
         handlers[2]= hand;
            
         ScriptOp r3= new ScriptOp();
         ResourceCodec.loadAll(ScriptOp.names, ScriptOp.operations);
         hand= new Handler(r3);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("System\0\0")), opn, hand);
         handlers[3]= hand;
            
         MapOp r4= new MapOp();
         ResourceCodec.loadAll(MapOp.names, MapOp.operations);
         hand= new Handler(r4);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Map\0\0")), opn, hand);
         handlers[4]= hand;
            
         VectorSequence r5= new VectorSequence();
         ResourceCodec.loadAll(VectorSequence.names, VectorSequence.operations);
         hand= new Handler(r5);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Vector\0\0")), opn, hand);
         handlers[5]= hand;
            
         ProcOp r6= new ProcOp();
         ResourceCodec.loadAll(ProcOp.names, ProcOp.operations);
         hand= new Handler(r6);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Process\0\0")), opn, hand);
         handlers[6]= hand;
            
         NumericOp r7= new NumericOp();
         ResourceCodec.loadAll(NumericOp.names, NumericOp.operations);
         hand= new Handler(r7);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Fixed\0\0")), opn, hand);
         handlers[7]= hand;
            
         ColorOp r8= new ColorOp();
         ResourceCodec.loadAll(ColorOp.names, ColorOp.operations);
         hand= new Handler(r8);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Color\0\0")), opn, hand);
         handlers[8]= hand;
            
         Transform r9= new Transform();
         ResourceCodec.loadAll(Transform.names, Transform.operations);
         hand= new Handler(r9);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Transform\0\0")), opn, hand);
         handlers[9]= hand;
            
         ErrorValue r10= new ErrorValue();
         ResourceCodec.loadAll(ErrorValue.names, ErrorValue.operations);
         hand= new Handler(r10);
         table.put(ResourceCodec.hashName(opn= ResourceCodec.encodeName("Error\0\0")), opn, hand);
         handlers[10]= hand;
      }
      catch (ScriptException e)
      {
         throw new ScriptException(9, -1);
      }
   }

   public static String[] extractEntry(ResourceCodec res, ChainedOp arg)
   {
      ObjectHashtable table;
      if ((table= res.getOperations()) != null)
      {
         byte[] data;
         String name= null;
         if ((data= table.keyOf(arg)) != null)
         {
            String encrypt= new String(data);
            name= encrypt.substring(0, encrypt.length() - 4);
            return new String[] 
            {
               res.getName(), name
            };
         }
      }
      return null;
   }
      
}
