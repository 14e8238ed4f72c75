package net.dalmevia.android.clockworktomato.model;

import android.content.res.Resources;

import net.dalmevia.android.clockworktomato.db.LabelsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registry of project tags and context mentions by lower-case name.
 */
public final class TagRegistry {
    /*	all registered projects (+tags) */
    private static HashMap<String,Tag> tagsByName = new HashMap<>();

    /*	all registered contexts (@mentions) */
    private static HashMap<String,Mention> mentionsByName = new HashMap<>();

    /*	projects in order of registration */
    private static List<Tag> tagList = new ArrayList<>();

    /*	contexts in order of registration */
    private static List<Mention> mentionList = new ArrayList<>();

    /**
     * Captured once at class load. Keys already stored keep the casing rules of that locale.
     */
    private static Locale locale=Resources.getSystem().getConfiguration().locale;

    public static void warmUp()
    {
    }

    public static void tearDown() {
    }

    /**
     * Returns the live list; callers see later registrations.
     */
    public static List<Tag> getTagList() {
        return tagList;
    }

    public static Item assignItem(Item item, int color,String string)
    {
        Item obj;

        // Kind 1 looks up a Tag and any other kind a Mention. An unknown color becomes RED through
        // fromColor.
        if ( item.kind==1 ) { obj=TagRegistry.getTag(string); }
        else { obj=TagRegistry.getMention(string); }

        obj.palette=Palette.fromColor(color);
        LabelsTable.updateLabel(obj);

        return obj;
    }

    /**
     * get the context selection filter item for the context name specified.
     * If this label does not yet exist in the registry, create it.
     */
    public static Mention getMention(String c)
    {
        // Lower-cased key, so "Home" and "home" share one entry and the first spelling is kept.
        final String name = c.toLowerCase(locale);
        Mention ski = mentionsByName.get(name);

        if ( ski==null )
        {
            // The cast throws ClassCastException if a non-Mention is returned.
            ski=(Mention) LabelsTable.findOrCreateLabel(2, c);
            mentionsByName.put(name,ski);
            // Appended once per new name; nothing here removes entries.
            mentionList.add(ski);
        }

        return ski;
    }

    /**
     * get list of @contexts in order of registration
     */
    public static List<Mention> getMentionList()
    { return mentionList; }

    /**
     * get the project selection filter item for the project name specified.
     * If this label does not yet exist in the registry, create it.
     */
    public static Tag getTag(String p)
    {
        final String name = p.toLowerCase(locale);
        Tag ski = tagsByName.get(name);

        if ( ski==null )
        {
            ski=(Tag) LabelsTable.findOrCreateLabel(1, p);
            tagsByName.put(name,ski);
            tagList.add(ski);
        }

        return ski;
    }
}
