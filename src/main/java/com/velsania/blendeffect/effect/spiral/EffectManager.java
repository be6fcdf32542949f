package com.velsania.blendeffect.effect.spiral;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velsania.blendeffect.application.SquareBlendApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import kada.cutcut.cutpaste.cutout.photo.R;

/**
 * The effect groups: the built-in ones of assets/effects/effects.json, then the online ones that
 * getOnlineRes fetches. Both lists have the form {"groups":[{"name":..,"effects":[{"name":..,
 * "type":..,"icon":..,"fg":..,"bg":..,"hot":..,"new":..}]}]}. The context is the application's.
 */
public class EffectManager extends Observable {

    private static EffectManager instance;

    /** True while an online fetch runs. */
    public boolean inPorcess = false;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<List<EffectRes>> localGroups;
    private List<List<EffectRes>> groups;
    private List<EffectRes> simpleList;
    private List<List<EffectRes>> galleryGroups;

    public static synchronized EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager(SquareBlendApplication.getAppContext());
        }
        return instance;
    }

    private EffectManager(Context context) {
        this.context = context;
        List<List<EffectRes>> local = new ArrayList<>();
        try (InputStream in = context.getAssets().open(EffectRes.ASSET_DIR + "effects.json")) {
            local = parse(new String(readAll(in), "UTF-8"), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        localGroups = local;
        setOnlineGroups(new ArrayList<List<EffectRes>>());
    }

    /** baseUrl is null for the built-in list. */
    private List<List<EffectRes>> parse(String text, String baseUrl) throws Exception {
        List<List<EffectRes>> result = new ArrayList<>();
        JSONArray groupArray = new JSONObject(text).getJSONArray("groups");
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject group = groupArray.getJSONObject(i);
            JSONArray effects = group.getJSONArray("effects");
            List<EffectRes> list = new ArrayList<>();
            for (int j = 0; j < effects.length(); j++) {
                list.add(baseUrl == null ? new EffectRes(group.getString("name"), effects.getJSONObject(j))
                        : new EffectOnlineRes(group.getString("name"), effects.getJSONObject(j), baseUrl, context.getFilesDir()));
            }
            result.add(list);
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Rebuilds the three views of the groups. Gallery pages leave out None and Gallery, which only
     * make sense in the editor; page 0 is "All".
     */
    private void setOnlineGroups(List<List<EffectRes>> online) {
        List<List<EffectRes>> all = new ArrayList<>(localGroups);
        all.addAll(online);
        List<EffectRes> simple = new ArrayList<>();
        List<EffectRes> templates = new ArrayList<>();
        List<List<EffectRes>> pages = new ArrayList<>();
        pages.add(templates);
        for (List<EffectRes> group : all) {
            simple.addAll(group);
            List<EffectRes> page = new ArrayList<>();
            for (EffectRes res : group) {
                if (res.getType() != EffectRes.Type.None && res.getType() != EffectRes.Type.Gallery) {
                    page.add(res);
                }
            }
            templates.addAll(page);
            pages.add(page);
        }
        groups = all;
        simpleList = simple;
        galleryGroups = pages;
    }

    public void getOnlineRes() {
        getOnlineRes("");
    }

    /**
     * Fetches the online list on a background thread. On the main thread it then replaces the
     * online groups and notifies with null, or notifies "date_error" + suffix on failure.
     */
    public void getOnlineRes(final String suffix) {
        inPorcess = true;
        final String url = context.getString(R.string.effect_list_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<List<EffectRes>> online = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try (InputStream in = conn.getInputStream()) {
                        online = parse(new String(readAll(in), "UTF-8"), url.substring(0, url.lastIndexOf('/') + 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final List<List<EffectRes>> result = online;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        inPorcess = false;
                        if (result != null) {
                            setOnlineGroups(result);
                        }
                        setChanged();
                        notifyObservers(result != null ? null : "date_error" + suffix);
                    }
                });
            }
        }).start();
    }

    public List<List<EffectRes>> getEffectGroupRes() {
        return groups;
    }

    /** All groups in one list; the Gallery item is at index 1. */
    public List<EffectRes> getEffectGroupResForSimple() {
        return simpleList;
    }

    public List<List<EffectRes>> getEffectGroupResForGallery() {
        return galleryGroups;
    }

    /** The number of effects on the gallery's "All" page. */
    public int getCount() {
        return galleryGroups.get(0).size();
    }

    /** The index-th effect of the gallery's "All" page, or of the editor's simple list. */
    public EffectRes getItem(int index, boolean fromGallery) {
        return fromGallery ? galleryGroups.get(0).get(index) : simpleList.get(index);
    }

    /** 0 when no group holds the name. */
    public int getGroupIndexByName(String name) {
        for (int i = 0; i < groups.size(); i++) {
            for (EffectRes res : groups.get(i)) {
                if (res.getName().equals(name)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** 0 when the name is unknown. */
    public int getSimpleItemIndexByName(String name) {
        EffectRes res = getGroupItemByName(name);
        return res == null ? 0 : simpleList.indexOf(res);
    }

    public EffectRes getGroupItemByName(String name) {
        for (EffectRes res : simpleList) {
            if (res.getName().equals(name)) {
                return res;
            }
        }
        return null;
    }
}
