/*
 * Keeps the app's paged lists of phrases, movies, ratings, tasks and messages in memory. It fills
 * them from one-line JSON files in the app cache directory or from server requests, whose replies
 * arrive in the inner callback classes. A row position becomes a page index through get_page_num,
 * and that index is both the key in the pages*List maps and the suffix of the cache file name. The
 * input* methods turn a JSON page into model objects, store it under its key and, when asked,
 * write the raw JSON back to the cache. Remote methods put the caller's handler in the shared
 * callbackHandler field before each request, and callbacks report a page index, an empty string on
 * failure, or "goto0" when a server total changed.
 */
package cim.kinomuza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is held in instance fields shared by the public methods and the inner callback
 * classes. The callback classes are non-static, so a reply writes into the maps, counters and
 * handler of the instance that sent the request.
 */
public class Mycl_data_v2 {

    private  String tag="test333";

    /**
     * Built from the same context; its u5code goes into every composed URL and every
     * Mycl_remoteRequests call, and input_startv3 replaces its userRow and rating.
     */
    private Mycl_authentication mAuthentication;
    private Mycl_url_commander url_commander;
    /**
     * Handler for the most recently started remote request. Each remote_* method overwrites it,
     * and every callback class reads it only when its reply arrives, so a reply reports to
     * whatever handler is set at that moment. The preload methods set it to null so that their
     * replies notify no one.
     */
    public  CallbackHandler callbackHandler;

    CountDownTimer countDownTimerpreload_all_pages;
    Boolean flag_countDownTimerpreload_all_pages;

    public List<Map<String, Map<Integer, Movie>>> moviesPages;
    public List<Map<String, Map<Integer, Rating>>> ratingsPages;

    /**
     * Each of these five maps is keyed by the page index as a decimal string ("0", "1", ...). A
     * successful input call replaces the whole page under its key; a failed one leaves the old
     * page in place.
     */
    public Map<String, PhrasesList> pagesPhrasesList;
    public Map<String, MoviesList> pagesMoviesList;
    public Map<String, RatingsList> pagesRatingsList;
    public Map<String, MessagesList> pagesMessagesList;
    public Map<String, TasksList> pagesTasksList;

    /**
     * Rows per page. It is sent as the num argument of every paged request and is the divisor in
     * get_page_num. A value of 0 makes get_page_num return 1 for any position.
     */
    public int num_page = 10;

    /**
     * A page's cache file name is prefix plus page index. For example, page 3 of phrases is read
     * from and written to "phrases_page3".
     */
    public String prefix_file_name_for_phrases = "phrases_page";
    public String prefix_file_name_for_movies = "movies_page";
    public String prefix_file_name_for_ratings = "ratings_page";

    /**
     * Row totals come from the startv4 reply or from the count files. They decide how many pages
     * the preload, save_tasks_status and find_current_task_ById loops walk.
     */
    public int phrasesList_num_rows;
    public int moviesList_num_rows;
    public int tasksList_num_rows;
    /**
     * Count of tasks still to do; reinputTasks_with_status lowers it by one per newly finished
     * task and saves it right away.
     */
    public int tasksList_towork_num_rows;

    /**
     * Per-page progress of the preload loops: page index maps to 0 once a request is sent and to 1
     * once the page was found in the cache or its reply arrived. Each preload call starts a fresh
     * map.
     */
    Map<Integer, Integer> preloaded_phrases = null;
    Map<Integer, Integer> preloaded_movies = null;
    Map<Integer, Integer> preloaded_tasks = null;

    public Context this_context;

    /**
     * Each of these count files holds a single decimal number written by save_to_cache_file and
     * parsed by the matching get_filename_* reader.
     */
    public  String filename_phrasesList_num_rows="phrases_num_rows";
    public String filename_moviesList_num_rows="movies_num_rows";
    public String  filename_tasksList_num_rows="tasks_num_rows";
    public String  prefix_file_name_for_tasks="tasks_page";
    public String  prefix_file_name_for_messages="messages_page";
    public String  filename_tasks_towork_num_rows="tasks_towork_num_rows";
    /**
     * Number of messages on the latest parsed messages page whose revised field is not "1".
     */
    public int  revised_messages=0;



    /**
     * All page maps start empty. The context must be an Activity when load_startv3 reaches the
     * server, because Callback__startv3 casts it to Activity to finish it on failure.
     */
    public Mycl_data_v2(Context context){
        this_context = context;
        mAuthentication = new Mycl_authentication(this_context);
        url_commander  = new Mycl_url_commander();

        pagesPhrasesList = new ArrayMap<String, PhrasesList>();
        pagesMoviesList = new ArrayMap<String, MoviesList>();
        pagesRatingsList = new ArrayMap<String, RatingsList>();
        pagesMessagesList = new ArrayMap<String, MessagesList>();
        pagesTasksList = new ArrayMap<String, TasksList>();
    }

    /**
     * Startup load. It parses the cached first page of phrases, movies, ratings and tasks and
     * reads the four count files, each step setting a flag only when it succeeds. Only when all
     * eight flags are true is the handler answered from the cache. Otherwise a startv4 request
     * fetches everything from the server, and Callback__startv3 stores it and reports.
     */
    public void load_startv3(CallbackHandler callbackHandler){

         Boolean fl_pr=false;
         Boolean fl_mo=false;
         Boolean fl_ra=false;
         Boolean fl_te=false;
         Boolean fl_phrases_num_rows;
         Boolean fl_movies_num_rows;
         Boolean fl_tasks_num_rows;
         Boolean fl_tasks_towork_num_rows;
         // Page index of the first page, also used as the suffix of its cache file name.
         String prefix="0";



        // A missing file leaves the flag false. Parsing uses fl_save false because the data came
        // from that same file.
        String phrases = read_from_cache_file(prefix_file_name_for_phrases + prefix);
        if (phrases != null) {
            try {
                JSONArray jsonArray = new JSONArray(phrases);
                fl_pr= inputPhrases(jsonArray,prefix,false);
            }catch ( JSONException e) {
                Log.e(tag, "load_startv3  =  prefix_file_name_for_phrases" + e.getLocalizedMessage());
            }
        }

        String  movies = read_from_cache_file(prefix_file_name_for_movies + prefix);
        if (movies != null) {
            try {
                JSONArray jsonArray = new JSONArray(movies);
                fl_mo=inputMovies(jsonArray,prefix,false);
            }catch ( JSONException e) {
                Log.e(tag, "load_startv3  =  prefix_file_name_for_movies" + e.getLocalizedMessage());
            }
        }

        String  ratings = read_from_cache_file(prefix_file_name_for_ratings + prefix);
        if (ratings != null) {
            try {
                JSONArray jsonArray = new JSONArray(ratings);
                fl_ra=inputRatings(jsonArray,prefix,false);
            }catch ( JSONException e) {
                Log.e(tag, "load_startv3  =  prefix_file_name_for_ratings" + e.getLocalizedMessage());
            }
        }

        // Besides returning success, each of these readers sets the matching count field, so the
        // counts are loaded even when the startup then falls back to the server.
        fl_phrases_num_rows=get_filename_phrasesList_num_rows();
        fl_movies_num_rows=get_filename_moviesList_num_rows();
        fl_tasks_num_rows=get_filename_tasksList_num_rows();
        fl_tasks_towork_num_rows=get_filename_tasksList_towork_num_rows();

        String tasks = read_from_cache_file(prefix_file_name_for_tasks + prefix);
        if (tasks != null) {
            try {
                JSONArray jsonArray = new JSONArray(tasks);
                fl_te= inputTasks(jsonArray,prefix,false);
            }catch ( JSONException e) {
                Log.e(tag, "load_startv3  =  prefix_file_name_for_tasks" + e.getLocalizedMessage());
            }
        }

        // everything is served from the cache only when all first pages and row counts are cached
        if ( fl_pr && fl_mo && fl_ra && fl_phrases_num_rows && fl_movies_num_rows && fl_te && fl_tasks_num_rows && fl_tasks_towork_num_rows){
            // On this path the handler is called with "0" before load_startv3 returns, with no
            // network request for the lists.
            if (callbackHandler!=null)callbackHandler.callback(prefix);
        }else{
            // With a null handler and an incomplete cache, no startv4 request is sent; only the
            // messages request below goes out.
            if (callbackHandler!=null){
                // Kept in the field because Callback__startv3 reads callbackHandler, not this
                // parameter, when it reports success.
                this.callbackHandler = callbackHandler;
                Callback__startv3 call__startv3  =  new Callback__startv3();
                new Mycl_remoteRequests(this_context, mAuthentication.u5code, call__startv3).execute(
                url_commander.compose_url(mAuthentication.u5code, "startv4",
                        "num:"+Integer.toString(num_page) ), mAuthentication.u5code);
            }
        }
//// Start to get new messages
    Callback_Messages call_mes  =  new Callback_Messages();
    // Sent on both paths. Its reply only refreshes messages page "0", its cache file and
    // revised_messages; no handler is told.
    new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_mes).execute(
            url_commander.compose_url(mAuthentication.u5code, "get_messages",
                    "num:"+Integer.toString(num_page) ), mAuthentication.u5code);



    }

    /**
     * Parses a task reply shaped as [rows, total] and stores it under page_num. Each row needs id,
     * trans, task_num, theme_trans, an integer result, and objects phrases and words whose keys
     * are decimal positions. A missing key throws JSONException, so the method returns false and
     * stores nothing. A key that is not a number makes Integer.parseInt throw
     * NumberFormatException, which this catch does not handle.
     */
    public  Boolean inputTasks(JSONArray jsonArray,String page_num, Boolean fl_save){
        Task  row;
        String id;
        String trans;
        String theme_trans;
        String task_num;
        int result;
        String phrase_en;
        String word_trans;
        TasksList pagesTasks=new TasksList();

        try {
            // getInt(1) requires the second element to be a number, so an array without its total
            // is rejected as a whole.
            int   rows_num = jsonArray.getInt(1);
            JSONArray jsonArray_data = jsonArray.getJSONArray(0);
            for (int i = 0; i < jsonArray_data.length(); i++) {
                JSONObject jsonobject = jsonArray_data.getJSONObject(i);
                id = jsonobject.getString("id");
                trans = jsonobject.getString("trans");
                task_num = jsonobject.getString("task_num");
                theme_trans = jsonobject.getString("theme_trans");
                result = jsonobject.getInt("result");
                // Phrase text keyed by its integer position, taken from the keys of the phrases
                // object.
                Map<Integer, String> my_phrases = new ArrayMap<Integer, String>();
                JSONObject jsonObj_phrases = jsonobject.getJSONObject("phrases");
                for (Iterator<String> iterator = jsonObj_phrases.keys(); iterator.hasNext(); ) {
                    final String key = iterator.next();
                    int p_pos = Integer.parseInt(key);
                    phrase_en = jsonObj_phrases.getString(key);
                    my_phrases.put(p_pos,phrase_en);
                }
                JSONObject jsonObj_words = jsonobject.getJSONObject("words");
                Iterator<String> iterator_words = jsonObj_words.keys();
                Map<Integer, String> my_words = new ArrayMap<Integer, String>();
                while (iterator_words.hasNext()) {
                    final String key = iterator_words.next();
                    int w_pos = Integer.parseInt(key);
                    word_trans = jsonObj_words.getString(key);
                    my_words.put(w_pos,word_trans);
                }
                // The third map passed to Task is always built empty here.
                Map<Integer, String> my_words_num = new ArrayMap<Integer, String>();

                row = new Task(id, trans, my_phrases, my_words, my_words_num, result, task_num, theme_trans);
                pagesTasks.add(row);
            }
            // The put runs only after every row parsed, so a bad row leaves the previous page for
            // this key unchanged.
            pagesTasksList.put(page_num, pagesTasks);
            if (fl_save){
                // The whole [rows, total] array is saved, the same shape this method reads, so
                // load_TaskPage can parse the file with it.
                save_to_cache_file(prefix_file_name_for_tasks + page_num, jsonArray.toString());
            }
            return true;
        }
        catch (JSONException e) {
            Log.e(tag,"inputTasks ="+e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Same parsing as inputTasks, but the row whose id equals task_id is marked done. The
     * in-memory Task gets the given status, the JSON record gets result "100", and the to-do
     * counter is adjusted. With fl_save true, the edited JSON replaces the cache file for that
     * page.
     */
    public  Boolean reinputTasks_with_status(JSONArray jsonArray,String page_num, Boolean fl_save, String task_id, int status){
        Task  row;
        String id;
        String trans;
        String theme_trans;
        String task_num;
        int result;
        String phrase_en;
        String word_trans;
        TasksList pagesTasks=new TasksList();

        try {
            int   rows_num = jsonArray.getInt(1);
            JSONArray jsonArray_data = jsonArray.getJSONArray(0);
            for (int i = 0; i < jsonArray_data.length(); i++) {
                JSONObject jsonobject = jsonArray_data.getJSONObject(i);
                id = jsonobject.getString("id");
                trans = jsonobject.getString("trans");
                task_num = jsonobject.getString("task_num");
                theme_trans = jsonobject.getString("theme_trans");
                result = jsonobject.getInt("result");
                // Ids are compared as strings, so "07" does not match "7".
                if (id.equals(task_id)){
                    // a row already done leaves the to-do counter as it is
                    boolean was_done = result==100;
                    // was_done was read before this line, so on a later call getInt, which turns
                    // the string "100" back into 100, makes the row count as done. Example:
                    // counter 5, marking task 7 gives 4; marking it again leaves 4.
                    result=status;
                    // This is the same JSONObject as jsonobject, so the put edits the array that
                    // is saved below.
                    JSONObject jObject_record = jsonArray.getJSONArray(0).getJSONObject(i);
                    jObject_record.put("result","100");
                    // the to-do counter drops by one for each row newly done and never goes below
                    // 0. It is persisted at once, so the next start reads the new value.
                    if (!was_done && tasksList_towork_num_rows>0){
                        tasksList_towork_num_rows--;
                        save_to_cache_file(filename_tasks_towork_num_rows,Integer.toString(tasksList_towork_num_rows));
                    }

                }
                Map<Integer, String> my_phrases = new ArrayMap<Integer, String>();
                JSONObject jsonObj_phrases = jsonobject.getJSONObject("phrases");
                for (Iterator<String> iterator = jsonObj_phrases.keys(); iterator.hasNext(); ) {
                    final String key = iterator.next();
                    int p_pos = Integer.parseInt(key);
                    phrase_en = jsonObj_phrases.getString(key);
                    my_phrases.put(p_pos,phrase_en);
                }
                JSONObject jsonObj_words = jsonobject.getJSONObject("words");
                Iterator<String> iterator_words = jsonObj_words.keys();
                Map<Integer, String> my_words = new ArrayMap<Integer, String>();
                while (iterator_words.hasNext()) {
                    final String key = iterator_words.next();
                    int w_pos = Integer.parseInt(key);
                    word_trans = jsonObj_words.getString(key);
                    my_words.put(w_pos,word_trans);
                }
                Map<Integer, String> my_words_num = new ArrayMap<Integer, String>();

                row = new Task(id, trans, my_phrases, my_words, my_words_num, result, task_num, theme_trans);
                pagesTasks.add(row);
            }
            // The page is replaced even when task_id matches no row in it.
            pagesTasksList.put(page_num, pagesTasks);
            if (fl_save){
                save_to_cache_file(prefix_file_name_for_tasks + page_num, jsonArray.toString());
            }
            return true;
        }
        catch (JSONException e) {
            Log.e(tag,"inputTasks ="+e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Parses a messages reply. Unlike tasks, its shape is [count, rows], so the number comes
     * first. The page is stored under the integer page_num converted to a string. Each row needs
     * id, trans, action, datetime and revised as strings.
     */
    public  Boolean inputMessage(JSONArray jsonArray,int page_num, Boolean fl_save){
        MessagesList pagesMessage=new MessagesList();
        String id;
        String trans;
        String action;
        String datetime;
        String revised;
        try {
            int   rows_num = jsonArray.getInt(0);
            JSONArray jsonArray_data = jsonArray.getJSONArray(1);
            // Reset before the loop so the counter reflects only this page. A row that fails
            // midway leaves a partial count, while the page itself is not stored.
            revised_messages=0;
            for (int i = 0; i < jsonArray_data.length(); i++) {
                JSONObject jsonobject = jsonArray_data.getJSONObject(i);
                id = jsonobject.getString("id");
                trans = jsonobject.getString("trans");
                action = jsonobject.getString("action");
                datetime = jsonobject.getString("datetime");
                revised = jsonobject.getString("revised");
                pagesMessage.add(new Message(id,trans,action,datetime,revised));
                if (!revised.equals("1")){
                    revised_messages++;
                }
            }
            pagesMessagesList.put(Integer.toString(page_num), pagesMessage);
            if (fl_save){
                save_to_cache_file(prefix_file_name_for_messages + page_num, jsonArray.toString());
            }
            return true;
        }
        catch (JSONException e) {
            Log.e(tag,"inputMessages="+e.getLocalizedMessage());
            return false;
        }

    }


    /**
     * Passes the raw startv4 reply text straight to the handler without parsing it. fl_save is not
     * used, and the result is always true.
     */
    public  Boolean update_input_startv3(String result,Boolean fl_save){
        if ( callbackHandler!=null ){
            callbackHandler.callback(result);
        }
        return true;
    }
    /**
     * Refresh request that sends the locally known totals with the page size, for example numf:120
     * for 120 phrases. Its reply goes unparsed to the handler through Update_callback__startv3,
     * and a messages request follows as in load_startv3.
     */
    public void update_startv3(CallbackHandler callbackHandler){

        this.callbackHandler = callbackHandler;
        Update_callback__startv3 call__startv3  =  new Update_callback__startv3();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call__startv3).execute(
            url_commander.compose_url(mAuthentication.u5code, "startv4",
                    "num:"+Integer.toString(num_page), "numf:"+Integer.toString(phrasesList_num_rows),
                    "numm:"+Integer.toString(moviesList_num_rows),"numt:"+Integer.toString(tasksList_num_rows),
                    "numtw:"+Integer.toString(tasksList_towork_num_rows)), mAuthentication.u5code);

////// get messagas
        Callback_Messages call_mes  =  new Callback_Messages();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_mes).execute(
                url_commander.compose_url(mAuthentication.u5code, "get_messages",
                        "num:"+Integer.toString(num_page) ), mAuthentication.u5code);
    }

    /**
     * Returns true only when the count file exists and its first line parses as an int. For
     * example, "57" sets 57 and returns true, while "abc" sets 0 and returns false. A missing file
     * returns false and leaves the field as it was.
     */
    public  Boolean get_filename_phrasesList_num_rows(){
        Boolean fl=false;
        String  num_rows = read_from_cache_file(filename_phrasesList_num_rows );
        if (num_rows != null) {
            try {
                phrasesList_num_rows = Integer.parseInt(num_rows);
                fl=true;
            }catch ( Exception e) {
                phrasesList_num_rows=0;
            }
        }
        return fl;
    }

    /**
     * Same contract as the phrases count reader, applied to the movies total; a parse failure is
     * logged at debug level before the field is set to 0.
     */
    public  Boolean get_filename_moviesList_num_rows(){
        Boolean fl=false;
        String  num_rows = read_from_cache_file(filename_moviesList_num_rows );
        if (num_rows != null) {
            try {
                moviesList_num_rows = Integer.parseInt(num_rows);
                fl=true;
            }catch (Exception e) {
                Log.d(tag,"get_filename_moviesList_num_rows = "+ e.getLocalizedMessage());
                moviesList_num_rows=0;
            }
        }
        return fl;
    }

    /**
     * Same contract as the other count readers, for the total number of tasks.
     */
    public  Boolean get_filename_tasksList_num_rows(){
        Boolean fl=false;
        String  num_rows = read_from_cache_file(filename_tasksList_num_rows );
        if (num_rows != null) {
            try {
                tasksList_num_rows = Integer.parseInt(num_rows);
                fl=true;
            }catch (Exception e) {
                Log.d(tag,"get_filename_tasksList_num_rows = "+ e.getLocalizedMessage());
                tasksList_num_rows=0;
            }
        }
        return fl;
    }


    /**
     * Same contract for the to-do counter that reinputTasks_with_status lowers.
     */
    public  Boolean get_filename_tasksList_towork_num_rows(){
        Boolean fl=false;
        String  num_rows = read_from_cache_file(filename_tasks_towork_num_rows );
        if (num_rows != null) {
            try {
                tasksList_towork_num_rows = Integer.parseInt(num_rows);
                fl=true;
            }catch (Exception e) {
                Log.d(tag,"get_filename_tasksList_towork_num_rows = "+ e.getLocalizedMessage());
                tasksList_towork_num_rows=0;
            }
        }
        return fl;
    }



    /**
     * pos is a zero-based row position. For example, pos 25 with num_page 10 gives get_page_num 3,
     * so page index 2 and file "phrases_page2". A cache hit reports "2" to the handler; a miss, or
     * a page that fails to parse, requests the server with the original pos.
     */
    public void load_PhrasesPage(CallbackHandler callbackHandler,int pos){
        int page_num=get_page_num(pos)-1;
        String phrases = read_from_cache_file(prefix_file_name_for_phrases + Integer.toString(page_num));
        Boolean fl=false;
        if (phrases != null) {
            try {
                JSONArray jsonArray = new JSONArray(phrases);
                fl=inputPhrases(jsonArray,Integer.toString(page_num),false).booleanValue();
                if (callbackHandler!=null&&fl)callbackHandler.callback(Integer.toString(page_num));
            }catch (JSONException e) {
                Log.e(tag, "Error in load_PhrasesPage = " + e.getLocalizedMessage());
                // Because fl is still false after this, the remote request below also runs, so the
                // handler can be called twice: first with "" and then with the reply.
                if (callbackHandler!=null) callbackHandler.callback("");
            }
        }
        if (!fl){
            remote_PhrasesPage(callbackHandler,pos);
        }
    }

    /**
     * Same cache-then-server flow as load_PhrasesPage, for tasks, falling back to remote_TaskPage.
     */
    public void load_TaskPage(CallbackHandler callbackHandler,int pos){
        int page_num=get_page_num(pos)-1;
        String    tasks = read_from_cache_file(prefix_file_name_for_tasks + Integer.toString(page_num));
        Boolean fl=false;
        if (tasks != null) {
            try {
                JSONArray jsonArray = new JSONArray(tasks);
                fl= inputTasks(jsonArray,Integer.toString(page_num),false).booleanValue();
                if (callbackHandler!=null&&fl)callbackHandler.callback(Integer.toString(page_num));
            }catch (JSONException e) {
                Log.e(tag, "Error in load_TaskPage" + e.getLocalizedMessage());
                if (callbackHandler!=null) callbackHandler.callback("");
            }
        }
        if (!fl){
            remote_TaskPage(callbackHandler,pos);
        }
    }

    /**
     * Messages are read only from the cache. A missing file produces no callback and no request; a
     * file that fails to parse reports "".
     */
    public void load_MessagesPage(CallbackHandler callbackHandler,int pos){
        int page_num=get_page_num(pos)-1;
        String  messages = read_from_cache_file(prefix_file_name_for_messages  + Integer.toString(page_num));
        Boolean fl=false;
        if (messages != null) {
            try {
                JSONArray jsonArray = new JSONArray(messages);
                fl= inputMessage(jsonArray,page_num,false).booleanValue();
                if (callbackHandler!=null&&fl) callbackHandler.callback(Integer.toString(page_num));

            }catch (JSONException e) {
                Log.e(tag, "Error in load_MessagesPage = " + e.getLocalizedMessage());
                if (callbackHandler!=null) callbackHandler.callback("");
            }
        }
    }

    /**
     * The reply is handled by Callback_TasksPage, which stores and caches the page under the index
     * derived from its first row's page_pos.
     */
    public void remote_TaskPage(CallbackHandler callbackHandler,int pos){
        Log.d(tag,"remote_TaskPage  pos=" +  Integer.toString(pos) );
        this.callbackHandler = callbackHandler;
        Callback_TasksPage call_taskpage  =  new Callback_TasksPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_taskpage).execute(
                url_commander.compose_url(mAuthentication.u5code, "taskpage",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page) ), mAuthentication.u5code);
    }




/**
 * The reply goes to Callback_PhrasesPage, which compares the server total with
 * phrasesList_num_rows before accepting any page other than the first.
 */
public void remote_PhrasesPage(CallbackHandler callbackHandler,int pos){
    this.callbackHandler = callbackHandler;
    Callback_PhrasesPage call_phrasesPage  =  new Callback_PhrasesPage();
    new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_phrasesPage).execute(
            url_commander.compose_url(mAuthentication.u5code, "phrasesv2",
                    "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page) ), mAuthentication.u5code);


}

    /**
     * Same request as remote_PhrasesPage, but the reply goes to Callback_PhrasesPage2. That
     * callback skips the total check, marks preloaded_phrases and reports with two arguments.
     */
    public void remote_PhrasesPage2(CallbackHandler callbackHandler,int pos){
        this.callbackHandler = callbackHandler;
        Callback_PhrasesPage2 call_phrasesPage  =  new Callback_PhrasesPage2();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_phrasesPage).execute(
                url_commander.compose_url(mAuthentication.u5code, "phrasesv2",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page) ), mAuthentication.u5code);
    }


    /**
     * Search results are stored under the page index from the reply's page_pos with fl_save false.
     * They replace the browsing page at that index in pagesPhrasesList but leave its cache file
     * unchanged.
     */
    public void remote_search_PhrasesPage(String key_word ,CallbackHandler callbackHandler,int pos){
        this.callbackHandler = callbackHandler;
        Callback_PhrasesSearchPage call_phrasesPage  =  new Callback_PhrasesSearchPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_phrasesPage).execute(
                url_commander.compose_url(mAuthentication.u5code, "phrases_search",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page),"keyword:"+key_word ), mAuthentication.u5code);
    }

    /**
     * Same handling as the keyword search; only the server command and the film_id argument
     * differ.
     */
    public void remote_search_PhrasesPage_byFilmId(String film_id, CallbackHandler callbackHandler, int pos){
        this.callbackHandler = callbackHandler;
        Callback_PhrasesSearchPage call_phrasesPage  =  new Callback_PhrasesSearchPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_phrasesPage).execute(
                url_commander.compose_url(mAuthentication.u5code, "phrases_search_by_film",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page),"film_id:"+film_id ), mAuthentication.u5code);
    }

    /**
     * Movie rows matching a film id are stored in memory through Callback_MovieSearchPage and are
     * not written to the cache.
     */
    public void remote_search_Films_byFilmId(String film_id, CallbackHandler callbackHandler, int pos){
        this.callbackHandler = callbackHandler;
        Callback_MovieSearchPage call_moviesPage  =  new Callback_MovieSearchPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_moviesPage).execute(
                url_commander.compose_url(mAuthentication.u5code, "film_search_by_film_Id",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page),"film_id:"+film_id ), mAuthentication.u5code);
    }

    /**
     * Same handling as the keyword search, filtered by theme_id on the server.
     */
    public void remote_search_PhrasesPage_byThemeId(String theme_id, CallbackHandler callbackHandler, int pos){
        this.callbackHandler = callbackHandler;
        Callback_PhrasesSearchPage call_phrasesPage  =  new Callback_PhrasesSearchPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_phrasesPage).execute(
                url_commander.compose_url(mAuthentication.u5code, "phrases_search_by_theme",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page),"theme_id:"+theme_id ), mAuthentication.u5code);
    }

    /**
     * Movie results replace the in-memory page at the index from page_pos, and the movies cache
     * files are left as they are.
     */
    public void remote_search_MoviesPage(String key_word ,CallbackHandler callbackHandler,int pos){
        this.callbackHandler = callbackHandler;
        Callback_MovieSearchPage call_moviesPage  =  new Callback_MovieSearchPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_moviesPage).execute(
                url_commander.compose_url(mAuthentication.u5code, "movie_search",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page),"keyword:"+key_word ), mAuthentication.u5code);


    }

    /**
     * Looks for phrase id_num on cached page page_num. A match reports ("", absolute position). A
     * cached page without it reports (page_num + 1, "") so the caller can try the next page.
     * Without a usable cached page, the page is fetched and Callback_PhrasesPage2 reports (page
     * index, "").
     */
    public void find_current_num_ById(CallbackHandler callbackHandler,int page_num, int id_num){

        String phrases = read_from_cache_file(prefix_file_name_for_phrases + Integer.toString(page_num));
        Boolean fl=false;
        if (phrases != null) {
            try {
                JSONArray jsonArray = new JSONArray(phrases);
                if (inputPhrases(jsonArray,Integer.toString(page_num),false)) {
                    Boolean found = false;
                    int size_e=pagesPhrasesList.get(Integer.toString(page_num)).size();

                    for (int i = 0; i <size_e; i++) {
                        // a non-empty cached page needs no remote request
                        fl = true;
                        try {
                            // Rows whose id is not numeric are skipped by the empty catch.
                            int id_el = Integer.parseInt(pagesPhrasesList.get(Integer.toString(page_num)).get(i).get_phraseIdstr());
                            if (id_el == id_num){
                                found = true;
                                // Absolute position is page_num * num_page + i; for example, page
                                // 2, row 3 and num_page 10 give "23".
                                callbackHandler.callback("",Integer.toString(page_num*num_page+i));
                                break;
                            }
                        } catch (Exception e) { }
                    }
                    if (callbackHandler != null && !found) {
                        callbackHandler.callback(Integer.toString(page_num + 1), "");
                    }
                }

            }catch (JSONException e) {
                Log.e(tag, "Error in find_current_num_ById = " + e.getLocalizedMessage());
                // After this "" report, fl is still false, so the remote request below runs as
                // well.
                if (callbackHandler != null) callbackHandler.callback("");
            }
        }
        if (!fl){
            this.callbackHandler = callbackHandler;
            Callback_PhrasesPage2 call_phrasesPage  =  new Callback_PhrasesPage2();
            new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_phrasesPage).execute(
                    url_commander.compose_url(mAuthentication.u5code, "phrasesv2",
                            "pos:"+Integer.toString(page_num*num_page), "num:"+Integer.toString(num_page) ), mAuthentication.u5code);
        }
    }

    /**
     * Requests every phrases page that has no cache file, so later browsing can be served from the
     * cache. The page count comes from the last row position. For example, 25 rows give
     * get_page_num(24) = 3 pages, indexes 0 to 2. With 0 rows, get_page_num(-1) is 1, because Java
     * integer division turns -1/10 into 0.
     */
    public void remote_load_and_save_phrases(){
        int total_pages= get_page_num(phrasesList_num_rows-1);
        preloaded_phrases = new ArrayMap<Integer, Integer>();
        for (int i=0; i <total_pages;i++){
            String  phrases = read_from_cache_file(prefix_file_name_for_phrases + Integer.toString(i));
            if (phrases == null) {
                if (preloaded_phrases!=null){preloaded_phrases.put(i,0);}
                // Cleared before each request so that the replies only fill the cache and
                // preloaded_phrases. It also drops any handler a screen had set earlier.
                callbackHandler=null;
                Callback_PhrasesPage2 call_PhrasesPage2  =  new Callback_PhrasesPage2();
                new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_PhrasesPage2).execute(
                        url_commander.compose_url(mAuthentication.u5code, "phrasesv2",
                                "pos:"+Integer.toString(num_page*i), "num:"+Integer.toString(num_page)), mAuthentication.u5code);
            }else{ if (preloaded_phrases!=null){preloaded_phrases.put(i,1);}}
        }
    }

    /**
     * Movies version of the preload loop. Replies go to Callback_MoviesPage, which can reject a
     * page when the movies total changed on the server.
     */
    public void remote_load_and_save_movies(){

        int total_pages=get_page_num(moviesList_num_rows-1);
        preloaded_movies = new ArrayMap<Integer, Integer>();
        for (int i=0; i <total_pages;i++){
            String  movies = read_from_cache_file(prefix_file_name_for_movies + Integer.toString(i));
            if (movies == null) {
                if (preloaded_movies!=null){preloaded_movies.put(i,0);}
               callbackHandler=null;
                Callback_MoviesPage call_moviespage  =  new Callback_MoviesPage();
                new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_moviespage).execute(
                        url_commander.compose_url(mAuthentication.u5code, "moviesv2",
                                "pos:"+Integer.toString(num_page*i), "num:"+Integer.toString(num_page)), mAuthentication.u5code);
            }else{ if (preloaded_movies!=null){preloaded_movies.put(i,1);}}
        }

    }

    /**
     * Tasks version of the preload loop. Replies go to Callback_TasksPage, which caches each page
     * it receives.
     */
    public void remote_load_and_save_tasks(){

        int total_pages=get_page_num(tasksList_num_rows-1);
        preloaded_tasks = new ArrayMap<Integer, Integer>();
        for (int i=0; i <total_pages;i++){
            String  tasks = read_from_cache_file(prefix_file_name_for_tasks + Integer.toString(i));
            if (tasks == null) {
                if (preloaded_tasks!=null){preloaded_tasks.put(i,0);}
                callbackHandler=null;
                Callback_TasksPage call_taskspage2  =  new Callback_TasksPage();
                new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_taskspage2).execute(
                        url_commander.compose_url(mAuthentication.u5code, "taskpage",
                                "pos:"+Integer.toString(num_page*i), "num:"+Integer.toString(num_page)), mAuthentication.u5code);
            }else{ if (preloaded_tasks!=null){preloaded_tasks.put(i,1);}}
        }

    }

    /**
     * Marks task_id done (status 100) across every cached tasks page. Each cached page is
     * reparsed, replaced in pagesTasksList and rewritten to its file, whether or not it holds the
     * task. Pages without a cache file are skipped.
     */
    public void save_tasks_status(String task_id){
        int total_pages=get_page_num(tasksList_num_rows-1);
        for (int i=0; i <total_pages;i++) {
            String tasks = read_from_cache_file(prefix_file_name_for_tasks + Integer.toString(i));
            if (tasks != null) {
                try {
                    JSONArray jsonArray = new JSONArray(tasks);
                  reinputTasks_with_status(jsonArray, Integer.toString(i), true, task_id, 100);
                } catch (JSONException e) {
                    Log.e(tag, "Error in save_tasks_status" + e.getLocalizedMessage());
                }
            }
        }
    }


    /**
     * Searches every cached tasks page for id_num. Each cached page that parses gives exactly one
     * callback: ("", absolute position) on a match, or (next page index, "") otherwise. The outer
     * loop continues after a match. Missing pages give no callback and send no request.
     * preloaded_tasks is reset to an empty map.
     */
    public void find_current_task_ById(CallbackHandler callbackHandler,int id_num){

        int total_pages=get_page_num(tasksList_num_rows-1);
        preloaded_tasks = new ArrayMap<Integer, Integer>();

        for (int i=0; i <total_pages;i++) {
            String tasks = read_from_cache_file(prefix_file_name_for_tasks + Integer.toString(i));
            if (tasks != null) {
                try {
                    JSONArray jsonArray = new JSONArray(tasks);
                    if (inputTasks(jsonArray, Integer.toString(i), false)) {
                        Boolean fl = false;
                        int size_e = pagesTasksList.get(Integer.toString(i)).size();
                        for (int i1 = 0; i1 < size_e; i1++) {
                            try {
                                int id_el = Integer.parseInt(pagesTasksList.get(Integer.toString(i)).get(i1).get_id());
                                if (id_el == id_num) {
                                    fl = true;
                                    // For example, a match at page 1, row 4 with num_page 10
                                    // reports "14".
                                    callbackHandler.callback("", Integer.toString(i * num_page + i1));
                                    break;
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (callbackHandler != null && !fl) {
                            callbackHandler.callback(Integer.toString(i + 1), "");
                        }

                    }
                } catch (JSONException e) {
                    Log.e(tag, "Error in find_current_task_ById = " + e.getLocalizedMessage());
                    if (callbackHandler != null) callbackHandler.callback("");
                }
            }

        }
    }

    /**
     * Same cache-then-server flow as load_PhrasesPage, using the movies files and
     * remote_MoviesPage.
     */
    public void load_MoviesPage(CallbackHandler callbackHandler,int pos){
        int page_num=get_page_num(pos)-1;
        String  movies = read_from_cache_file(prefix_file_name_for_movies + Integer.toString(page_num));
        Boolean fl=false;
        if (movies != null) {
            try {
                JSONArray jsonArray = new JSONArray(movies);
                fl= inputMovies(jsonArray,Integer.toString(page_num),false).booleanValue();
                if (callbackHandler!=null&&fl) callbackHandler.callback(Integer.toString(page_num));
            }catch (JSONException e) {
                Log.e(tag, "Error in load_MoviesPage " + e.getLocalizedMessage());
                if (callbackHandler!=null) callbackHandler.callback("");
            }
        }
        if (!fl){
            remote_MoviesPage(callbackHandler,pos);
        }
    }

    /**
     * Same steps as load_TaskPage; only the log text differs.
     */
    public void load_TasksPage(CallbackHandler callbackHandler,int pos){
        int page_num=get_page_num(pos)-1;
        String  tasks = read_from_cache_file(prefix_file_name_for_tasks + Integer.toString(page_num));
        Boolean fl=false;
        if (tasks != null) {
            try {
                JSONArray jsonArray = new JSONArray(tasks);
                fl= inputTasks(jsonArray,Integer.toString(page_num),false).booleanValue();
                if (callbackHandler!=null&&fl) callbackHandler.callback(Integer.toString(page_num));
            }catch (JSONException e) {
                Log.e(tag, "Error in load_TasksPage = " + e.getLocalizedMessage());
                if (callbackHandler!=null) callbackHandler.callback("");
            }
        }
        if (!fl){
            remote_TaskPage(callbackHandler,pos);
        }
    }

    /**
     * pos is sent as given. Callback_MoviesPage works out the page index from the reply, not from
     * this argument.
     */
    public void remote_MoviesPage(CallbackHandler callbackHandler,int pos){
        this.callbackHandler = callbackHandler;
        Callback_MoviesPage call_moviespage  =  new Callback_MoviesPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_moviespage).execute(
                url_commander.compose_url(mAuthentication.u5code, "moviesv2",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page) ), mAuthentication.u5code);
    }

    /**
     * Ratings are always fetched from the server, without a cache read first. rating_type goes in
     * the r argument, and CallbackRatingsPage saves the page to the cache.
     */
    public void remote_RatingsPage(CallbackHandler callbackHandler, String rating_type, int pos){
        this.callbackHandler = callbackHandler;
        CallbackRatingsPage call_ratingspage  =  new CallbackRatingsPage();
        new Mycl_remoteRequests(this_context, mAuthentication.u5code, call_ratingspage).execute(
                url_commander.compose_url(mAuthentication.u5code, "ratings",
                        "pos:"+Integer.toString(pos), "num:"+Integer.toString(num_page), "r:"+rating_type ), mAuthentication.u5code);
    }

    /**
     * Parses the startv4 reply object. It sets the four totals, replaces the stored user row,
     * updates the rating and balance, then stores and caches the first page of each list. It
     * returns false on any JSONException or when a list fails to parse, which makes
     * Callback__startv3 log the user out.
     */
    public Boolean input_startv3(String  response, Boolean fl_save){
        int  rating_val;
        Boolean work_f=true;
        try {
            JSONObject jobject = new JSONObject(response);
            JSONArray jArray_f = jobject.getJSONArray("phrasesList");
            JSONArray jArray_m= jobject.getJSONArray("moviesList");
            JSONArray jArray_r= jobject.getJSONArray("ratingsList");
            JSONArray jArray_t= jobject.getJSONArray("tasksList");
            rating_val = jobject.getInt("calculated_rating");
            String balance_str= jobject.getString("balance");
            // The balance arrives as a string and is parsed as a float before it goes to
            // calculated_rating_update.
            float balance_flt=Float.parseFloat(balance_str);

            // The totals are set in memory before the lists are parsed, so they keep the server
            // values even when a later step fails.
            phrasesList_num_rows = jobject.getInt("phrasesList_numrows");
            moviesList_num_rows = jobject.getInt("moviesList_numrows");
            tasksList_num_rows = jobject.getInt("tasksList_numrows");
            tasksList_towork_num_rows = jobject.getInt("tasksList_towork_numrows");
////////// get user row_str
            JSONObject jObj_row =jobject.getJSONObject("userrow");
            // The stored user row is replaced only when parse_User_Row returns a map.
            Map<String, String> userrow_map =  mAuthentication.parse_User_Row(jObj_row.toString());
            if (userrow_map !=null){
                mAuthentication.userRow  =userrow_map;
                mAuthentication.writeToFileCurrentUserrow();
            }

            mAuthentication.calculated_rating_update(rating_val,balance_flt);
//////update cache
            work_f=inputPhrases( jArray_f, "0",true) && inputMovies( jArray_m, "0",true)
                    && inputRatings( jArray_r, "0",true) && inputTasks( jArray_t, "0",true);

            if (work_f) {
                // Count files are written only in a call where all four first pages were stored
                // and cached, which is what load_startv3 checks for its cache-only path.
                save_to_cache_file(filename_phrasesList_num_rows,Integer.toString(phrasesList_num_rows));
                save_to_cache_file(filename_moviesList_num_rows,Integer.toString(moviesList_num_rows));
                save_to_cache_file(filename_tasksList_num_rows,Integer.toString(tasksList_num_rows));
                save_to_cache_file(filename_tasks_towork_num_rows,Integer.toString(tasksList_towork_num_rows));
            }

        } catch (JSONException ex) {
            Log.e(tag,"Error in input_startv3 = "+ ex.getLocalizedMessage());
            work_f=false;
        }
        return  work_f;
    }




    /**
     * Parses a plain array of phrase rows, without the [rows, total] wrapper the tasks reply has.
     * The three numeric fields are parsed leniently, so a non-numeric value becomes 0 and the row
     * is kept. Any missing key makes getString throw JSONException, so the method returns false
     * and the page is not stored.
     */
    public  Boolean inputPhrases(JSONArray jArray,String page_num, Boolean fl_save){
        String phrase_trans;
        String phrase_id;
        String photoUrl;
        int number_of_attempts;
        int average_result;
        int days_ago;
        String difficult;
        String my;
        String price;
        String descr_trans;
        String film_id;
        String anounce_id;
        PhrasesList pages=new PhrasesList();

        try {

            for (int i = 0; i < jArray.length(); i++) {

                JSONObject obj = jArray.getJSONObject(i);
                String strTest = obj.getString("id");
                // ad placeholder rows are skipped
                if (strTest.equals("admob")){
                    continue;
                }
               String   str_phrase_en;
                // The row is added only when this flag is still 1 after the three text fields are
                // read.
                int  fields_present=1;
                if (obj.getString("phrase_en") != null) {
                    str_phrase_en = obj.getString("phrase_en");
                }else{str_phrase_en="";fields_present=0;}

                if (obj.getString("phrase_trans") != null) {
                    phrase_trans = obj.getString("phrase_trans");
                }else{phrase_trans="";fields_present=0;}

                if (obj.getString("id") != null) {
                    phrase_id = obj.getString("id");
                }else{phrase_id="";fields_present=0;}

                if (obj.getString("number_of_attempts") != null) {
                    String str = obj.getString("number_of_attempts");
                    try {
                        number_of_attempts = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        number_of_attempts =0;
                    }
                }else{number_of_attempts =0;}

                if (obj.getString("average_result") != null) {
                    String str = obj.getString("average_result");
                    try {
                        average_result = Integer.parseInt(str);} catch (NumberFormatException e) {
                        average_result =0; }
                }else{average_result =0;}

                if (obj.getString("days_ago") != null) {
                    String str = obj.getString("days_ago");
                    try {
                        days_ago = Integer.parseInt(str);} catch (NumberFormatException e) {
                        days_ago =0; }
                }else{days_ago =0;}


                if (obj.getString("difficult") != null) {
                    difficult = obj.getString("difficult");
                }else{difficult ="";}

                if (obj.getString("my") != null) {
                    my = obj.getString("my");
                }else{my ="";}

                if (obj.getString("price") != null) {
                    price = obj.getString("price");
                }else{price="";}

                if (obj.getString("description_trans") != null) {
                    descr_trans  = obj.getString("description_trans");
                }else{descr_trans ="";}

                if (obj.getString("film_id") != null) {
                    film_id = obj.getString("film_id");
                }else{film_id ="";}

                if (obj.getString("announce_id") != null) {
                    anounce_id = obj.getString("announce_id");
                }else{anounce_id ="";}

                // Each phrase's image URL is built from its id with the "i" command.
                photoUrl = url_commander.compose_url(mAuthentication.u5code, "i", phrase_id);

                if (fields_present!=0)pages.add(new Phrase(phrase_id, str_phrase_en, phrase_trans, photoUrl, days_ago,
                        number_of_attempts, average_result, difficult, my, price, descr_trans, film_id,anounce_id));


             }
            // A page made only of "admob" rows is stored as an empty list.
            pagesPhrasesList.put(page_num, pages);
            if (fl_save){
                // The raw array is saved, including "admob" rows, which are skipped again on every
                // read.
                save_to_cache_file(prefix_file_name_for_phrases + page_num, jArray.toString());
            }
            return true;
        }
        catch (JSONException e) {
            Log.e(tag,"Errror (wrap) in inputPhrases = "+e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Each of these four helpers writes a count as decimal text to the file the matching
     * get_filename_* reader parses.
     */
    public  void save_to_cahe_phrasesList_num_rows(int num_row){
        save_to_cache_file(filename_phrasesList_num_rows,Integer.toString(num_row));
    }

    public  void save_to_cahe_moviesList_num_rows(int num_row){
        save_to_cache_file(filename_moviesList_num_rows,Integer.toString(num_row));
    }
    public  void save_to_cahe_tasksList_num_rows(int num_row){
        save_to_cache_file(filename_tasksList_num_rows,Integer.toString(num_row));
    }

    public  void save_to_cahe_tasksList_towork_num_rows(int  num_row){
        save_to_cache_file(filename_tasks_towork_num_rows,Integer.toString(num_row));
    }



    /**
     * Rebuilds the JSON for an in-memory phrases page with the same keys inputPhrases reads, and
     * overwrites that page's cache file. Numbers are written as strings so Integer.parseInt can
     * read them back. Price goes through Float.toString, so 1.5 is written as "1.5". Nothing
     * happens when the page is not in the map.
     */
    public void  save_phrases_page_to_cache_file(String  page_num){

        if ( this.pagesPhrasesList != null && this.pagesPhrasesList.get(page_num) != null) {
            JSONArray  jsonArray=new JSONArray();
            Phrase phrase;
            JSONObject jobject;
            try {
                for (int i=0 ; i < this.pagesPhrasesList.get(page_num).size();i++ ) {
                    phrase = this.pagesPhrasesList.get(page_num).get(i);
                     jobject = new JSONObject();
                    jobject.put("phrase_en", phrase.get_phraseText());
                    jobject.put("phrase_trans", phrase.get_phraseText_trans());
                    jobject.put("id", phrase.get_phraseIdstr());
                    jobject.put("number_of_attempts", Integer.toString(phrase.get_number_of_attempts()));
                    jobject.put("average_result", Integer.toString(phrase.get_average_result()));
                    jobject.put("days_ago", Integer.toString(phrase.get_days_ago()));
                    jobject.put("difficult", phrase.get_difficult());
                    jobject.put("my", phrase.get_my());
                    jobject.put("price", Float.toString(phrase.get_price()));
                    jobject.put("description_trans", phrase.get_description_trans());
                    jobject.put("film_id", phrase.get_film_id());
                    jobject.put("announce_id", phrase.get_anounce_id());
                    jsonArray.put(jobject);
            }
            // photoUrl is not written, because inputPhrases rebuilds it from the id on each read.
            save_to_cache_file(prefix_file_name_for_phrases + page_num, jsonArray.toString());
            } catch (JSONException e) {
                Log.d(tag,"Error in save_phrases_page_to_cache_file = "+e.getLocalizedMessage());
            }
        }

    }

    /**
     * Parses a plain array of movie rows. All seven keys (id, name, description,
     * producing_country, IMDB, year, rate) must be present, otherwise the page is rejected and the
     * previous one stays.
     */
    public  Boolean inputMovies(JSONArray jArray,String page_num, Boolean fl_save){
        String id;
        String name;
        String description;
        String year;
        String producing_country_string;
        String IMDB;
        String rate;
        MoviesList pages=new MoviesList();

            try {

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject obj = jArray.getJSONObject(i);
                    id = obj.getString("id");
                    name = obj.getString("name");
                    description = obj.getString("description");
                    producing_country_string = obj.getString("producing_country");
                    IMDB = obj.getString("IMDB");
                    year = obj.getString("year");
                    rate = obj.getString("rate");
                    pages.add(new Movie(id, name, IMDB, description, year, producing_country_string,rate));
                }

                pagesMoviesList.put(page_num, pages);
                if (fl_save){
                    save_to_cache_file(prefix_file_name_for_movies + page_num, jArray.toString());
                }
                return true;
            }
            catch (JSONException e) {
                Log.e(tag,"Error in inputMovies="+e.getLocalizedMessage());
                return false;

            }
    }

    /**
     * Rebuilds a movies page from its Movie objects with the keys inputMovies reads and overwrites
     * its cache file. Nothing happens when the page is not loaded.
     */
    public void save_movies_page_to_cache_file(String  page_num){
        if ( this.pagesMoviesList != null && this.pagesMoviesList.get(page_num) != null) {
            JSONArray  jsonArray=new JSONArray();
            Movie movie;
            JSONObject jobject;
            try {
                for (int i=0; i < this.pagesMoviesList.get(page_num).size();i++ ) {
                    movie= this.pagesMoviesList.get(page_num).get(i);
                    jobject = new JSONObject();
                    jobject.put("id", movie.get_id());
                    jobject.put("IMDB", movie.get_IMDB());
                    jobject.put("year", movie.get_year());
                    jobject.put("producing_country", movie.get_producing_country());
                    jobject.put("rate", movie.get_rate());
                    jobject.put("name", movie.get_name());
                    jobject.put("description", movie.get_description());
                    jsonArray.put(jobject);
                }
                save_to_cache_file(prefix_file_name_for_movies + page_num, jsonArray.toString());
            } catch (JSONException e) {
                Log.d(tag,"Error in save_movies_page_to_cache_file = "+e.getLocalizedMessage());
            }
        }


    }


    /**
     * Parses a plain array of rating rows. Each row needs DisplayName, calculated_rating, id and
     * photoUrl, and every value is kept as a string.
     */
    public Boolean inputRatings(JSONArray jArray,String page_num, Boolean fl_save) {
        String displayName;
        String calculated_rating;
        String userId;
        String photoUrl;
        RatingsList pages=new RatingsList();
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.getJSONObject(i);
                    displayName = obj.getString("DisplayName");
                    calculated_rating = obj.getString("calculated_rating");
                    userId = obj.getString("id");
                    photoUrl = obj.getString("photoUrl");
                    pages.add(new Rating(displayName, calculated_rating, userId, photoUrl));
                }
                pagesRatingsList.put(page_num, pages);
                if (fl_save){
                save_to_cache_file(prefix_file_name_for_ratings + page_num, jArray.toString());
                }
                return true;
            }
            catch (JSONException e) {
                Log.e(tag,"inputRatings="+e.getLocalizedMessage());
                return false;

            }

    }


    /**
     * FileWriter without an append flag truncates the file, so each call replaces the whole
     * content. Returns false on an IOException. The files live in getCacheDir(), which Android may
     * clear, and every reader here treats a missing file as a cache miss.
     */
    public Boolean save_to_cache_file(String file_name,String text_str){

        File file = new File(this_context.getCacheDir(), file_name);
        try
        {
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.append(text_str);
            fileWriter.flush();
            fileWriter.close();
        }
        catch (IOException e)
        {
            Log.e(tag, "File create failed: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns a 1-based page number, (pos / num_page) + 1, and callers subtract 1 to get the
     * index. With num_page 10: pos 0 to 9 give 1, pos 25 gives 3, and pos -1 gives 1 because
     * integer division truncates toward zero.
     */
    public int  get_page_num(int pos){
        int pages=1;
        if (num_page>0){ pages=(pos/num_page)+1;
    }
        return  pages;
    }

    /**
     * Reads only the first line. That is enough for files written by save_to_cache_file, because
     * JSON toString output has no raw line breaks and a count is one number. Returns null when the
     * file is missing or reading fails.
     */
    public String read_from_cache_file(String file_name){
        String stringLine = null;
        File file = new File(this_context.getCacheDir(), file_name);
        if (file.exists()){
            try
            {

                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                stringLine = bufferedReader.readLine();
                bufferedReader.close();
                return stringLine;
            }
            catch (IOException e)
            {
                Log.e(tag, "BufferedReader failed: " + e.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * Handles the startv4 reply sent by load_startv3. If the reply cannot be stored, it finishes
     * the current Activity, logs out and opens SplashActivity. If it succeeds, it reports "" to
     * the stored handler, whereas the cache-only path reports "0".
     */
    public  class Callback__startv3 implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            if (!input_startv3(result[0],true)) {
                ((Activity) this_context).finish();
                mAuthentication.logout(null);
                Intent  intent = new Intent(FacebookSdk.getApplicationContext(),SplashActivity.class) ;
                this_context.startActivity(intent);
            }else {
                // callbackHandler is not null here on the load_startv3 path, because that method
                // sends this request only after storing a non-null handler.
                callbackHandler.callback("");
            }
        }
    }

    /**
     * Ratings replies are a plain array of rows. The page index comes from the first row's
     * page_pos. An empty array reports "", and a null or empty reply text produces no callback.
     */
    public class CallbackRatingsPage implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            if ( result!=null) {
                if    (result[0] != null && !result[0].equals("")) {
                    try {

                        JSONArray jsonArray = new JSONArray(result[0]);

                         if (jsonArray.length()>0) {
                             JSONObject jsonObject_row = jsonArray.getJSONObject(0);
                             String page_pos = jsonObject_row.getString("page_pos");
                             int page_num = get_page_num(Integer.parseInt(page_pos))-1;
                             // Cached with fl_save true; the handler is told the page index even
                             // if inputRatings returned false.
                             inputRatings(jsonArray, Integer.toString(page_num), true);
                             if (callbackHandler != null) {
                                 callbackHandler.callback(Integer.toString(page_num));

                             }
                         }else{
                             if (callbackHandler!=null)callbackHandler.callback("");

                         }



                    } catch (JSONException e) {
                        Log.e(tag,"Error in CallbackRatingsPage = "+e.getLocalizedMessage());
                        if (callbackHandler!=null)callbackHandler.callback("");
                    }
                }
            }
        }
    }


    /**
     * Refreshes messages page 0 and its cache file from the reply. No handler is called, so
     * callers read pagesMessagesList or revised_messages later.
     */
    public class Callback_Messages implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            if ( result!=null) {
                if (result[0] != null && !result[0].equals("")) {
                    try {
                        JSONArray jsonArray = new JSONArray(result[0]);
                        inputMessage(jsonArray,0,true);
                    } catch (JSONException e) {
                        Log.e(tag,"Error Callback_Messages = "+e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Expects [rows, total]. An empty rows array makes getJSONObject(0) throw, so the handler gets
     * "". Results are stored without caching.
     */
    public class Callback_MovieSearchPage  implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            try {
                JSONArray jsonArray = new JSONArray(result[0]);
                JSONArray jsonArray_data = jsonArray.getJSONArray(0);
                int tot_rows= jsonArray.getInt(1);
                JSONObject jsonObject_row = jsonArray_data.getJSONObject(0);
                String page_pos = jsonObject_row.getString("page_pos");
                int page_num = get_page_num(Integer.parseInt(page_pos))-1;
                inputMovies(jsonArray_data,Integer.toString(page_num),false);
                if (callbackHandler!=null)callbackHandler.callback(Integer.toString(page_num));

            } catch (JSONException e) {
                Log.e(tag,"Error in Callback_MovieSearchPage = "+e.getLocalizedMessage());
                if (callbackHandler!=null)callbackHandler.callback("");
            }
        }
    }

    /**
     * Handles paged movie replies shaped as [rows, total], for both screen requests and preloads.
     * Page 0 is always stored and cached. A later page is stored only when the server total still
     * equals moviesList_num_rows.
     */
    public class Callback_MoviesPage implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            try {
                JSONArray jsonArray = new JSONArray(result[0]);
                JSONArray jsonArray_data = jsonArray.getJSONArray(0);
                int tot_rows= jsonArray.getInt(1);
                JSONObject jsonObject_row = jsonArray_data.getJSONObject(0);
                String page_pos = jsonObject_row.getString("page_pos");
                int page_num = get_page_num(Integer.parseInt(page_pos))-1;
                // Marked as arrived even when the page is then rejected below for a changed total.
                if (preloaded_movies!=null){
                    preloaded_movies.put(page_num,1);
                }
                // the total changed on the server: restart from the first page
                if (page_num>0 && moviesList_num_rows!=tot_rows){
                    // For example, with a stored total of 40, a reply for page 2 with total 45
                    // saves 45, drops the page and tells the handler "goto0" so it restarts from
                    // the first page.
                    moviesList_num_rows=tot_rows;
                    save_to_cache_file(filename_moviesList_num_rows,Integer.toString(moviesList_num_rows));
                    if (callbackHandler!=null) callbackHandler.callback("goto0");

                }else {
                    inputMovies(jsonArray_data, Integer.toString(page_num), true);
                    if (callbackHandler != null) {
                        callbackHandler.callback(Integer.toString(page_num));
                    }
                }
            } catch (JSONException e) {
                Log.e(tag,"Error in Callback_MoviesPage ="+e.getLocalizedMessage());
                if (callbackHandler!=null)callbackHandler.callback("");
            }
        }
    }

    /**
     * Same handling as Callback_MovieSearchPage, for phrases: the rows go to inputPhrases without
     * caching, and the handler gets the page index or "".
     */
    public class Callback_PhrasesSearchPage  implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            try {
                JSONArray jsonArray = new JSONArray(result[0]);
                JSONArray jsonArray_data = jsonArray.getJSONArray(0);
                int tot_rows= jsonArray.getInt(1);
                JSONObject jsonObject_row = jsonArray_data.getJSONObject(0);
                String page_pos = jsonObject_row.getString("page_pos");
                int page_num = get_page_num(Integer.parseInt(page_pos))-1;
                inputPhrases(jsonArray_data,Integer.toString(page_num),false);
                if (callbackHandler!=null)callbackHandler.callback(Integer.toString(page_num));


            } catch (JSONException e) {
                Log.e(tag,"error Callback_PhrasesSearchPage = "+e.getLocalizedMessage());
                if (callbackHandler!=null)callbackHandler.callback("");
            }
        }
    }

    /**
     * Stores and caches every phrases page it receives, with no check of the total, and marks
     * preloaded_phrases. It reports (page index, "") on success and ("", "") on failure, the
     * two-argument form find_current_num_ById also uses.
     */
    public class Callback_PhrasesPage2 implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            try {
                JSONArray jsonArray = new JSONArray(result[0]);
                JSONArray jsonArray_data = jsonArray.getJSONArray(0);
                int tot_rows= jsonArray.getInt(1);
                JSONObject jsonObject_row = jsonArray_data.getJSONObject(0);
                String page_pos = jsonObject_row.getString("page_pos");
                int page_num = get_page_num(Integer.parseInt(page_pos))-1;
                if (preloaded_phrases!=null){preloaded_phrases.put(page_num,1);}
                inputPhrases(jsonArray_data,Integer.toString(page_num),true);
                if (callbackHandler!=null)callbackHandler.callback(Integer.toString(page_num),"");

            } catch (JSONException e) {
                Log.e(tag,"Error in Callback_PhrasesPage2 = "+e.getLocalizedMessage());
                if (callbackHandler!=null)callbackHandler.callback("","");
            }
        }
    }

    /**
     * Same flow as Callback_MoviesPage, for phrases: page 0 is always accepted, and a later page
     * whose total differs from phrasesList_num_rows saves the new total and reports "goto0"
     * instead of being stored.
     */
    public class Callback_PhrasesPage implements Myin_callback_interface {
         @Override
        public void callback(String... result) {
            try {
                JSONArray jsonArray = new JSONArray(result[0]);
                JSONArray jsonArray_data = jsonArray.getJSONArray(0);
                int tot_rows= jsonArray.getInt(1);
                JSONObject jsonObject_row = jsonArray_data.getJSONObject(0);
                String page_pos = jsonObject_row.getString("page_pos");
                int page_num = get_page_num(Integer.parseInt(page_pos))-1;
// new tot rows--------------
                if (page_num>0 && phrasesList_num_rows!=tot_rows){
                    phrasesList_num_rows=tot_rows;
                    save_to_cache_file(filename_phrasesList_num_rows,Integer.toString(phrasesList_num_rows));
                    if (callbackHandler!=null) callbackHandler.callback("goto0");

                }else {
                    inputPhrases(jsonArray_data, Integer.toString(page_num),true);
                    if (callbackHandler != null) {
                        callbackHandler.callback(Integer.toString(page_num));

                    }
                }


            } catch (JSONException e) {
                Log.e(tag,"Error in Callback_PhrasesPage "+e.getLocalizedMessage());
                if (callbackHandler!=null) callbackHandler.callback("");
            }
        }
    }


   /**
    * Handles task page replies for both screen requests and preloads. No total check is made, and
    * an empty rows array throws and reports "".
    */
   public class Callback_TasksPage  implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            try {
                JSONArray jsonArray = new JSONArray(result[0]);
                JSONArray jsonArray_data = jsonArray.getJSONArray(0);
                JSONObject jsonObject_row = jsonArray_data.getJSONObject(0);
                String page_pos = jsonObject_row.getString("page_pos");
                int page_num = get_page_num(Integer.parseInt(page_pos))-1;
                if (preloaded_tasks!=null){preloaded_tasks.put(page_num,1);}
                Log.d(tag,"start inputTasks  with save flag page_num = "+ Integer.toString(page_num));
                // The whole [rows, total] array is passed because inputTasks reads the rows and
                // the total itself.
                inputTasks(jsonArray,Integer.toString(page_num),true);
                if (callbackHandler != null) callbackHandler.callback(Integer.toString(page_num));

            } catch (JSONException e) {
                Log.e(tag,"Error in Callback_TasksPage = " +  e.getLocalizedMessage());
                if (callbackHandler!=null)callbackHandler.callback("");
            }
        }
    }

    /**
     * Passes the unparsed refresh reply to update_input_startv3, which forwards it to the current
     * handler.
     */
    public class Update_callback__startv3 implements Myin_callback_interface {
        @Override
        public void callback(String... result) {
            update_input_startv3(result[0],true);
        }
    }


    /**
     * Returns the list it is given, unchanged.
     */
    public PhrasesList insertAdmob( PhrasesList pagePhrasesList)
    {
        return pagePhrasesList;
    }

}
