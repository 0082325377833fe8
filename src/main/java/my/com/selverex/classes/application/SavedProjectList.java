/*
 * Keeps the summary list of saved projects in the single file SavedProject as Gson JSON. Each
 * write method first calls loadList to replace item with the file's contents, changes the list and
 * serializes the whole list back, so edits made to item in memory without such a call are lost on
 * the next one.
 */
package my.com.selverex.classes.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import my.com.selverex.util.FileIO;

public class SavedProjectList {
    private static String LIST_FILENAME = "SavedProject";

    @Expose
    public ArrayList<SavedProjectInfo> item = new ArrayList<SavedProjectInfo>();

    private Context context;


    public SavedProjectList(Context c) {
        context = c;
    }

    public void loadList() {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        FileIO f = new FileIO(this.context);
        String data = f.readFile(LIST_FILENAME);
        // Empty data returns early and item keeps its current contents; otherwise item is replaced
        // by the parsed list.
        if (data.equalsIgnoreCase("")) return;
        SavedProjectList list = gson.fromJson(data, SavedProjectList.class);
        item = list.item;
    }

    public void saveList(SavedProjectInfo s) {
        loadList();
        // Inserting at index 0 keeps the newest first: saving C onto [A, B] gives [C, A, B].
        item.add(0, s);
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this, SavedProjectList.class);
        FileIO f = new FileIO(this.context);
        f.writeFile(json, LIST_FILENAME);
    }

    public void updateList(String projectCode, String projectName,Integer isEnable) {
        loadList();
        for (int i = 0; i < item.size(); i++) {
            // Codes match ignoring case and only the first match changes; the file is rewritten
            // even when nothing matched.
            if (item.get(i).projectCode.equalsIgnoreCase(projectCode)) {
                item.get(i).isEnable = isEnable;
                item.get(i).projectName = projectName;

                break;
            }
        }
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this, SavedProjectList.class);
        FileIO f = new FileIO(this.context);
        f.writeFile(json, LIST_FILENAME);
    }

    public void updateOrderInfo(String projectCode, Integer orderHeaderId) {

        loadList();
        for (int i = 0; i < item.size(); i++) {
            // Same case-insensitive first-match lookup; only orderHeaderId changes.
            if (item.get(i).projectCode.equalsIgnoreCase(projectCode)) {
                item.get(i).orderHeaderId = orderHeaderId;
                break;
            }
        }
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this, SavedProjectList.class);
        FileIO f = new FileIO(this.context);
        f.writeFile(json, LIST_FILENAME);

    }

}
