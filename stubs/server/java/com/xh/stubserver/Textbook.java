// Stand-in for the study servers (textbook/notes API, file server, temp-URL exchange) that can't be had here.
// One textbook read from a JSON file in the data folder; builds the JSON shapes of the app's beans.
package com.xh.stubserver;

import com.google.gson.*;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Loads one textbook from JSON with underscore-named fields, requires pages numbered 1 to n in
 * order, reads each page image's width and height from its header, and rejects block boxes outside
 * the page or asset files that are missing. It then walks the chapter tree to set parent ids and
 * sort orders and to fill flat in pre-order. The JSON builders read this state: chapterOf takes
 * the last flat chapter starting at or before a page, and ends it just before the next later
 * chapter start.
 */
final class Textbook {
    static final class Asset { int id; int type; String typeName; String file; }
    static final class Block { int id; String content; String image; int[] bbox; List<Asset> assets; }
    static final class Page { int index; int id; String image; String rawText; List<Block> blocks; transient int width, height; }
    static final class Chapter { int id; String title; int startPage; List<Chapter> children; transient Integer parentId; transient int sort; }

    int id;
    String title;
    String dir;
    List<Page> pages;
    List<Chapter> toc;
    transient List<Chapter> flat = new ArrayList<>(); // TOC in reading (pre-)order

    static Textbook load(File json) throws IOException {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Textbook b = gson.fromJson(Files.readString(json.toPath(), StandardCharsets.UTF_8), Textbook.class);
        b.flat = new ArrayList<>();
        File root = new File(json.getParentFile(), b.dir);
        for (int i = 0; i < b.pages.size(); i++) {
            Page p = b.pages.get(i);
            if (p.index != i + 1) throw new IllegalStateException(json + ": page " + (i + 1) + " out of order");
            try (InputStream in = Files.newInputStream(new File(root, p.image).toPath())) {
                ByteBuffer head = ByteBuffer.wrap(in.readNBytes(24)); // PNG signature, IHDR length+type, width, height
                p.width = head.getInt(16);
                p.height = head.getInt(20);
            }
            for (Block k : p.blocks) {
                int[] r = k.bbox;
                if (r.length != 4 || r[0] < 0 || r[1] < 0 || r[0] >= r[2] || r[1] >= r[3] || r[2] > p.width || r[3] > p.height)
                    throw new IllegalStateException(json + ": block " + k.id + " box outside page " + p.index);
                if (k.assets != null) for (Asset a : k.assets)
                    if (!new File(root, a.file).isFile()) throw new IllegalStateException("missing asset " + a.file);
            }
        }
        b.index(b.toc, null);
        return b;
    }

    private void index(List<Chapter> list, Integer parent) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            Chapter c = list.get(i);
            c.parentId = parent;
            c.sort = i + 1;
            flat.add(c);
            index(c.children, c.id);
        }
    }

    Page page(int index) { return index >= 1 && index <= pages.size() ? pages.get(index - 1) : null; }

    String assetUrl(String base, String file) { return base + "/textbook-assets/" + dir + "/" + file; }

    /** The deepest, latest chapter starting at or before the page: {chapter, end page}. */
    Object[] chapterOf(int pageIndex) {
        Chapter found = null;
        for (Chapter c : flat) if (c.startPage <= pageIndex) found = c;
        if (found == null) return new Object[] {null, pages.size()};
        int end = pages.size();
        for (Chapter c : flat) if (c.startPage > found.startPage) { end = Math.min(end, c.startPage - 1); }
        return new Object[] {found, end};
    }

    /** An ordered JSON object from key, value pairs (values may be null). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** PageInfo */
    Map<String, Object> pageInfo(String base, Page p) {
        return obj("page_index", p.index, "page_image_url", assetUrl(base, p.image), "width", p.width, "height", p.height);
    }

    /** PageDetailData / TextbookEnterData without saved_items and qa fields. */
    Map<String, Object> pageDetail(String base, Page p) {
        Object[] ch = chapterOf(p.index);
        Chapter c = (Chapter) ch[0];
        List<Object> blocks = new ArrayList<>();
        for (int i = 0; i < p.blocks.size(); i++) {
            Block k = p.blocks.get(i);
            blocks.add(obj("id", k.id, "sort_order", i + 1, "content", k.content,
                    "image_url", k.image == null ? "" : assetUrl(base, k.image), "bbox_json", k.bbox));
        }
        return obj("title", c == null ? title : c.title, "page_index", p.index,
                "chapters_start_page_index", c == null ? 1 : c.startPage, "chapters_end_page_index", ch[1],
                "total_page_count", pages.size(),
                "page", obj("raw_text", p.rawText, "page_image_url", assetUrl(base, p.image), "width", p.width, "height", p.height),
                "blocks", blocks);
    }

    /** Chapter tree (TocData.chapters). */
    List<Object> tocJson(List<Chapter> list) {
        List<Object> out = new ArrayList<>();
        if (list == null) return out;
        for (Chapter c : list)
            out.add(obj("id", c.id, "textbook_id", id, "parent_id", c.parentId, "title", c.title,
                    "sort_order", c.sort, "start_page_index", c.startPage, "children", tocJson(c.children)));
        return out;
    }
}
