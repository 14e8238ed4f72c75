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

    public static Item assignItem(Item item, int color,String name)
    {
        Item label;

        // Kind 1 looks up a Tag and any other kind a Mention. An unknown color becomes RED through
        // fromColor.
        if ( item.kind==1 ) { label=TagRegistry.getTag(name); }
        else { label=TagRegistry.getMention(name); }

        label.palette=Palette.fromColor(color);
        LabelsTable.updateLabel(label);

        return label;
    }

    /**
     * get the context selection filter item for the context name specified.
     * If this label does not yet exist in the registry, create it.
     */
    public static Mention getMention(String mentionName)
    {
        // Lower-cased key, so "Home" and "home" share one entry and the first spelling is kept.
        final String name = mentionName.toLowerCase(locale);
        Mention mention = mentionsByName.get(name);

        if ( mention==null )
        {
            // The cast throws ClassCastException if a non-Mention is returned.
            mention=(Mention) LabelsTable.findOrCreateLabel(2, mentionName);
            mentionsByName.put(name,mention);
            // Appended once per new name; nothing here removes entries.
            mentionList.add(mention);
        }

        return mention;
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
    public static Tag getTag(String tagName)
    {
        final String name = tagName.toLowerCase(locale);
        Tag tag = tagsByName.get(name);

        if ( tag==null )
        {
            tag=(Tag) LabelsTable.findOrCreateLabel(1, tagName);
            tagsByName.put(name,tag);
            tagList.add(tag);
        }

        return tag;
    }
}
