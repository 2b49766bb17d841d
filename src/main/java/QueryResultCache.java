import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.PIM;

/**
 * Runs parsed queries over the PIM event list and caches the matching event uids by result name.
 * It also binds rows to session variables and links. The result, rule and order tables are static
 * and kept in step: each name is in all three or in none.
 */
public final class QueryResultCache {

	private static QueryResultCache instance = null;
	
	//保持一个session对象，以便方便取变量值
  private SceneRunner session = null;
  
	//保持一个PIMAccessor对象，以便方便做查询等操作
  private PimAccessor source = null;
  
  //保存查询后的结果集，通过查询结果集名做为key,保存在当前实例中，以供重复访问
  private static Hashtable resultsByKey = new Hashtable();
  private static Hashtable rulesByKey = new Hashtable();
  private static Hashtable orderByKey = new Hashtable(); // { SortOrder, Integer limit } of each cached query
  
  //用于将查到的结果集唯一名称绑定执行为一段便于记忆的字符，为表现层提供更好的可读性
  private Hashtable aliases = new Hashtable(); //alias/uid pairs
  private int nextAliasIndex = 0;
  
  //关键字表和控制符表
  private static String[] operatorWords = null;
  private static String[] columnNames = null;
  
  //缓存记录正在排序的结果集记录，当当前结果集发生变化时，需要重新排序
  private Vector sortValues = new Vector();
  
  //排序条件和当前需要按什么列排序
  private SortOrder sortOrder = null;
  private int sortColumn = -1;
  
  //结果条数的限制
  private int rowLimit = -1; 
  private Object eventList = null;

  private QueryResultCache(PimAccessor source, SceneRunner session) {
      this.source = source;
      this.session = session;
      // by default sort ascending by START
      sortOrder = new SortOrder("BY_ASC");
      sortOrder.setColumn("START");
  }

  /**
   * One shared instance: source and session are used only on the first call, and later arguments
   * are ignored.
   */
  public static QueryResultCache getInstance(PimAccessor source, SceneRunner session) {
      if (instance == null) {
          instance = new QueryResultCache(source, session);
          initOperators();
          initColumns();
      }

      return instance;
  }

  private static void initOperators() {
      operatorWords = new String[18];
      for (int i = 0; i < operatorWords.length; i++) {
          operatorWords[i] = FieldRules.keywordOf(ExpressionRule.operatorIds[i]);
      }
  }

  private static void initColumns() {
      columnNames = new String[2];
      for (int i = 0; i < columnNames.length; i++) {
          columnNames[i] = FieldFilter.nameOf(ExpressionRule.columnIds[i]);
      }
  }

  /**
   * Does nothing on a null key or query. A query without its own sort order keeps the last one
   * this instance used.
   */
  public final void loadQuery(String key, String query) {
      if ((key == null) || (query == null)) {
          return;
      }

      QueryParser parser = new QueryParser(session, new ExpressionRule());
      parser.parse(query, operatorWords, columnNames);
      Registry[] rules = parser.getResults();

      if (parser.sortOrder != null) {
          sortOrder = parser.sortOrder;
      }

      rowLimit = parser.limit;
      // sortValues holds the sort keys parallel to the rows being inserted, so it must start empty
      // for each run.
      sortValues.removeAllElements();

      if (sortOrder != null) {
          sortColumn = sortOrder.column;
      }

      if (rules != null) {
          Vector query_results = null;
          // When the event uids cannot be listed, any earlier result under this key stays cached.
          if ((query_results = collectRows(rules)) != null) {
              resultsByKey.put(key, query_results);
              rulesByKey.put(key, rules);
              // Sort order and limit are stored so that updateRow can re-run this query the same
              // way.
              orderByKey.put(key, new Object[] {sortOrder, new Integer(rowLimit)});
          }
      }
  }

  /**
   * Release resources associated with temporarily cached result set.
   * @param key
   */
  public static void evictResults(String key) {
      // All three tables are cleared together; updateRow expects an order entry for every rules
      // entry.
      resultsByKey.remove(key);
      rulesByKey.remove(key);
      orderByKey.remove(key);
      System.gc();
  }

  /*
   * Filter results through each query plan 
   */
  private Vector collectRows(Registry[] rules) {
      Vector result_set = new Vector();
      Vector all_rows = source.listEventUids();
      // The list is opened read-only for the rule checks and closed on both returns.
      eventList = source.openEventList(PIM.READ_ONLY);

      if (all_rows == null) {
          source.closeEventList(eventList);
          return null;
      }

      int rowCount = all_rows.size();
      for (int i = 0; i < rowCount; i++) {
          // matches ends the rule loop at the first hit, so a row is added at most once.
          boolean matches = false;
          String uid = (String) all_rows.elementAt(i);

          // check the row against each rule:
          // if at least one rule is true, the row matches
          for (int j = 0; (j < rules.length) && !matches; j++) {
              ExpressionRule rule = null;
              Registry obj = null;

              if (((obj = rules[j]) != null) && (obj instanceof ExpressionRule)) {
                  rule = (ExpressionRule) obj;
              }

              if (rule != null && rule.checkAll(uid, source, eventList)) {
                  matches = true;

                  if ((sortOrder != null) && (sortColumn != -1)) {
                      Object sortVal = ExpressionRule.evaluateValue(uid, sortColumn, source, eventList);
                      // A missing sort value sorts as an empty string.
                      if (sortVal == null) {
                          sortVal = "";
                      }
                      sortOrder.insertSorted(result_set, uid, sortValues, (String) sortVal);
                  } else {
                      result_set.addElement(uid);
                  }
              }
          }
      }

      source.closeEventList(eventList);
      // The limit applies after sorting: 10 matches with a limit of 3 keep the first 3. A limit of
      // -1 means no limit.
      if ((rowLimit != -1) && (rowLimit < result_set.size())) {
          Vector limited_result_set = new Vector(rowLimit);
          for (int i = 0; i < rowLimit; i++) {
              limited_result_set.addElement(result_set.elementAt(i));
          }

          result_set = limited_result_set;
      }

      return result_set;
  }

  /*
   * get the index of value in the result set named ${key}
   */
  private static int indexOfValue(String key, String value) {
      int index = -1;
      Vector data_set = null;

      if ((data_set = (Vector) resultsByKey.get(key)) != null) {
          index = data_set.indexOf(value);
      }

      return index;
  }

  /*
   * get value at index location in a valued named ${key}
   */
  private static String getCellAt(String key, int index) {
      String result = null;
      Vector data_set = null;

      if (((data_set = (Vector) resultsByKey.get(key)) != null) &&
              (index < data_set.size())) {
          // A negative index, from a start row before the first result, throws in elementAt and
          // gives null.
          try {
              result = (String) data_set.elementAt(index);
          } catch (ArrayIndexOutOfBoundsException aioobe) {
              result = null;
          }
      }

      return result;
  }

  // reverse lookup: find the alias bound to the given uid
  private String findAlias(String uid) {
      String result = null;

      // Linear scan over all aliases; the result is null when no alias refers to the uid.
      for (Enumeration keys = aliases.keys(); keys.hasMoreElements();) {
          result = (String) keys.nextElement();
          if (aliases.get(result).equals(uid)) {
              break;
          }
          result = null;
      }

      return result;
  }

  private String uidOf(String alias) {
      return (String) aliases.get(alias);
  }

  /**
   * Binds a window of result rows to variables and links;
   * returns the number of links found
   */
  public final int bindRows(String key, String keyName, String keyValue,
      Integer keyOffset, String[] variables, String[] links, String[] alt_links) {

      String alias = null;
      Vector row_values = null;
      int links_found = 0;
      int index = -1;
      int start_row = -1;
      boolean keyParamsOk, keyRef;

      // check for validity of bind value pattern
      keyParamsOk = (keyName != null && keyValue == null && keyOffset == null) ||
              (keyValue != null && keyOffset != null);

      if (((row_values = (Vector) resultsByKey.get(key)) == null) || !keyParamsOk) {
          return 0;
      }

      // bind key mode determines the way how the start index is determined
      keyRef = false;

      // first find the start offset in the result set
      if (keyName != null && keyValue == null && keyOffset == null) {
          try {
              // bind key is referencing an existing variable 
              // NOTE: variable must be an INT  
              start_row = session.getVariable(keyName).intValue();
              keyRef = true;
          } catch (Exception e) {
          }
      } else if ((index = indexOfValue(key, keyValue)) != -1) {
          // calculate the effective start index based on offset of the field value
          // in the value array
          start_row = index - keyOffset.intValue();

          // if a variable reference was provided, set the corresponding value
          if (keyName != null) {
              try {
                  session.setVariable(keyName, new Integer(start_row));
              } catch (Exception e) {
              }
          }

          keyRef = true;
      }

      // Ends with 0 when no start row was found. That is a missing or non-int variable in the
      // first mode, or a keyValue absent from the results in the second.
      if (keyRef == false) {
          return 0;
      }

      // In the offset mode, a keyValue at index 7 with offset 2 starts the window at row 5. The
      // window covers variables.length rows. links and alt_links are indexed relative to
      // start_row, and rows outside the results give a null uid.
      for (int row = start_row;
              row < (start_row + variables.length); row++) {

          String targetLink = null;
          String uid = getCellAt(key, row);

          if ((uid != null) && uid.equals("NULLID")) {
              // put NULLID uid in cache only if no links target was found
              if ((alt_links != null) &&
                      !alt_links[row - start_row].equals("NULLID")) {

                  targetLink = alt_links[row - start_row];
              }
          } else if ((uid != null) && (links != null) &&
                  !links[row - start_row].equals("NULLID")) {
              // Only rows with a real uid and a link count as found.
              links_found++;
              targetLink = links[row - start_row];
          }

          //follow the alias to the current uid
          try {
              if ((uid != null && (uid == null || !uid.equals("NULLID"))) ||
                      variables[row - start_row].equals("NULLID")) {
                  if (!uid.equals("NULLID") &&
                          !variables[row - start_row].equals("NULLID")) {
                  	//根据 uid 找出别名
                      alias = findAlias(uid);

                      session.setTextContent(variables[row - start_row], alias);
                  }
              } else {// no alias is associated a NULLID, same case as found in get_cell_at
                  if ((alt_links != null) &&
                          !alt_links[row - start_row].equals("NULLID")) {
                      targetLink = alt_links[row - start_row];
                  }

                  // Cleared so the variable shows no alias left from an earlier bind.
                  session.setTextContent(variables[row - start_row], "");
              }

              // Called for every row, even when targetLink is still null. An exception only skips
              // the rest of this row.
              session.startNode(targetLink);

          } catch (Exception e) {
          }
      }

      return links_found;
  }

  /* 
   * fetch one value from results and get it binded to value key
   * for display in a value node
   */
  public final void bindCell(String key, String field_name,
      String bind_variable, String bind_mode, String bind_true, String bind_false, String date_pattern) {
      String uid = null;
      Object field_value = null;
      int attribute_key = FieldFilter.indexOfName(field_name);
      String target_link = bind_true;

      // get the uid this alias of a result row stands for
      if ((uid = uidOf(key)) == null) {
          if (bind_false != null)
              try {
                  session.startNode(bind_false);
              }catch (Exception e) {
                  return;
              }
          return;
      }

      if ((field_value = ExpressionRule.evaluateValue(uid, attribute_key, source, null)) == null) {

          // A missing field clears the variable in STRING mode and redirects to bind_false.
          if ((bind_mode == null) || bind_mode.equals("STRING")) {
              try {
                  session.setTextContent(bind_variable, "");
              }catch (Exception e){}
          }

          target_link = bind_false;
      }

      if (field_value != null) {
          if ((bind_mode == null) || bind_mode.equals("STRING")) {
              // Field 27 is parsed as a long and formatted with date_pattern when one is given.
              if ((attribute_key == 27) && (date_pattern != null)) {
                  field_value = new DatePatternFormatter(date_pattern, Long.parseLong(field_value.toString())).format();
              }
              try {
                  session.setTextContent(bind_variable, field_value.toString());
              }catch (Exception e){}
          }
      }

      try {
          session.startNode(target_link);
      } catch (Exception e) {
          // If the chosen link fails to start, bind_false is tried instead.
          if (bind_false != null)
              try {
                  session.startNode(bind_false);
              }catch (Exception e1){}
      }
      return;
  }

  
  
  /** 
   * method for setting entity properties to field values
   * stuff all changed entity
   */
  public final void updateRow(String key, String field_name,
      String bind_variable, String bind_mode, String bind_ok, String bind_error) {
      String uid = null;
      int attribute_key;

      // get the uid this alias of a result row stands for
      if ((uid = uidOf(key)) == null) {
  				//跳转至失败结点
          if (bind_error != null) {
              try {
                  session.startNode(bind_error);
              } catch (Exception e) {
                  return;
              }
          }
          return;
      }

      attribute_key = FieldFilter.indexOfName(field_name);

      // get new value from bind_variable parameter
      try {
          String field_value;
          if ((field_value = session.getTextContent(bind_variable)) == null) {
              if (bind_error != null) {
                  session.startNode(bind_error);
              }
              return;
          }

          // Only STRING mode writes; other modes return without starting any link.
          if ((bind_mode == null) || bind_mode.equals("STRING")) {
              if (attribute_key == 27) {
                  DatePatternFormatter dpf = new DatePatternFormatter();
                  field_value = String.valueOf(dpf.parseDate(field_value));
                  // A parse result of 0 counts as an unreadable date.
                  if (field_value.equals("0")) {
                      if (bind_error != null) {
                          session.startNode(bind_error);
                      }
                      return;
                  }
              }
          } else {
              return;
          }

          if (source.setEventField(uid, field_value, attribute_key)) {
              // A changed field can change which rows match and their order, so every cached query
              // is re-run. This leaves sortOrder, sortColumn and rowLimit at the values of the
              // last query re-run.
              Enumeration keys = rulesByKey.keys();
              while (keys.hasMoreElements()) {
                  sortValues.removeAllElements();
                  String curr_key = (String) keys.nextElement();
                  // re-run it with its own sort order and row limit
                  Object[] order = (Object[]) orderByKey.get(curr_key);
                  sortOrder = (SortOrder) order[0];
                  sortColumn = sortOrder.column;
                  rowLimit = ((Integer) order[1]).intValue();

                  Vector query_results = collectRows((Registry[]) rulesByKey.get(curr_key));
                  if (query_results != null) resultsByKey.put(curr_key, query_results);
              }

              // reassociate an unreferenced new row to this alias
              
              String curr_uid;
              // The alias is rebound to the first cached row that no alias refers to, if any.
              if ((curr_uid = findUnreferencedRow()) != null) {
                  aliases.put(key, curr_uid);
              }

              if (bind_ok != null) {
                  session.startNode(bind_ok);
              }

              return;
          }

          if (bind_error != null) {
              session.startNode(bind_error);
          }
          return;
      } catch (Exception e) {
          if (bind_error != null) {
              try {
                  session.startNode(bind_error);
              } catch (Exception e1) {
                  return;
              }
          }
          return;
      }
  }

  /**
   * method for deleting entity properties,
   * stuff one deleted entity
   */
  public final void removeRow(String key, String bind_ok, String bind_error) {
      String uid = null;

      // get the uid this alias of a result row stands for
      if ((uid = uidOf(key)) == null) {
          if (bind_error != null) {
              try {
                  session.startNode(bind_error);
              } catch (Exception e) {
                  return;
              }
          }

          return;
      }

      // delete the entity and remove it from all result sets
      try {
      	//删除记录
          if (source.deleteEvent(uid)) {
              // bind_ok is started before the cached result sets drop the deleted uid.
              if (bind_ok != null) {
                  session.startNode(bind_ok);
              }

              // update all resultsets for match of the deleted entity
              Enumeration keys = resultsByKey.keys();

              while (keys.hasMoreElements()) {
                  String curr_key = (String) keys.nextElement();
                  Vector list = (Vector) resultsByKey.get(curr_key);

                  // delete also all duplicates of this entity in resultset
                  while (list.contains(uid)) {
                      list.removeElement(uid);
                      // The alias is dropped whenever the uid is found in any set.
                      aliases.remove(key);
                  }
              }

              return;
          } else {
              if (bind_error != null) {
                  session.startNode(bind_error);
              }
              return;
          }
      } catch (Exception e) {
          if (bind_error != null) {
              try {
                  session.startNode(bind_error);
              } catch (Exception e1) {
                  return;
              }
          }
          return;
      }
  }

  /**
   * assigns a numeric alias to every row of the result set that has none yet
   */
  public final void assignAliases(String key) {

      Vector data_set = null;

      if ((data_set = (Vector) resultsByKey.get(key)) == null) {
          return;
      }

      for (int i = 0; i < data_set.size(); i++) {
          // Hashtable.contains checks values, so rows that already have an alias are skipped. New
          // aliases are the counter as decimal strings and are never reused by this instance.
          if (aliases.contains(data_set.elementAt(i))) {
              continue;
          }

          aliases.put("" + nextAliasIndex, data_set.elementAt(i));
          nextAliasIndex++;
      }

      return;
  }

  private String findUnreferencedRow() {
      String curr_uid;
      Vector data_set = null;
      Vector alias_set = new Vector();
      Enumeration key_enum;

      // collect all uids currently bound to an alias
      Enumeration alias_enum = aliases.elements();
      while (alias_enum.hasMoreElements()) {
          alias_set.addElement((String) alias_enum.nextElement());
      }

      // return the first result row no alias refers to
      key_enum = resultsByKey.elements();
      while (key_enum.hasMoreElements()) {
          data_set = (Vector) key_enum.nextElement();
          for (int i = 0; i < data_set.size(); i++) {
              curr_uid = (String) data_set.elementAt(i);
              if (!alias_set.contains(curr_uid)) {
                  return curr_uid;
              }
          }
      }

      return null;
  }
}
