/*
 * Takes the first Materials argument on the background thread and passes its materials list to
 * loadData. Unlike the other sync tasks, it holds no database helper, records no sync time and
 * sends no broadcast when it finishes.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.valletec.match.matchtemplate.models.Material;
import com.valletec.match.matchtemplate.models.Materials;

import java.util.List;

public class MaterialSync extends AsyncTask<Materials, Void, Void> {

    private static final String TAG = "MaterialSync";
    private static final String TAG_EXCEPTION = "MaterialSyncException";

    private Context context;

    public MaterialSync (Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Materials... params) {
        // Only params[0] is read, so execute needs at least one Materials argument.
        Materials listOfMaterials = params[0];

        loadData(listOfMaterials.materials);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    private void loadData(List<Material> materials) {
    }
}
