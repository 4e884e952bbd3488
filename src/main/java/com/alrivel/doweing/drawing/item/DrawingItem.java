/*
 * Wraps a ContentItem as one entry of a drawing list, together with flags for whether it is the
 * creator entry, whether it is new and whether it has been modified, plus an ItemType copied from
 * the content's own type. The constructor and setContent use the same mapping from the content's
 * type to ItemType. The creator flag takes precedence over the mapping and gives CONTENT_CREATOR.
 * Both static factories build entries with the creator flag off.
 */
package com.alrivel.doweing.drawing.item;

import com.alrivel.doweing.challenge.ContentItem;

public class DrawingItem
{
    public enum ItemType
    {
        CONTENT_CREATOR,
        TITLE,
        BODY,
        POINT,
        ROUTE,
        DRAWING,
        YOUTUBE,
        ARRAY,
        ERROR
    }

    public ContentItem content;
    public final boolean isCreator;
    public final boolean isNew;
    /**
     * Starts false and nothing in this class sets it, so callers are the only ones that mark an
     * entry as edited.
     */
    public boolean modified=false;
    public ItemType type;

    /**
     * A creator entry gets CONTENT_CREATOR whatever item is. A non-creator entry whose item is
     * null, or whose type matches no case, is left with a null type.
     */
    DrawingItem(boolean isCreator, ContentItem item, boolean isNew)
    {
        this.isCreator = isCreator;
        this.content = item;
        this.isNew = isNew;
        if(isCreator)
            this.type = ItemType.CONTENT_CREATOR;
        else if(item != null)
        {
            switch (item.getType())
            {
                case TITLE:
                    this.type = ItemType.TITLE;
                    break;
                case BODY:
                    this.type = ItemType.BODY;
                    break;
                case POINT:
                    this.type = ItemType.POINT;
                    break;
                case ROUTE:
                    this.type = ItemType.ROUTE;
                    break;
                case DRAWING:
                    this.type = ItemType.DRAWING;
                    break;
                case YOUTUBE:
                    this.type = ItemType.YOUTUBE;
                    break;
                case ARRAY:
                    this.type = ItemType.ARRAY;
                    break;
                case ERROR:
                    this.type = ItemType.ERROR;
                    break;
            }
        }
    }

    /**
     * Always passes false for isCreator, so a CONTENT_CREATOR entry can only be built through the
     * package-private constructor.
     */
    public static DrawingItem of(ContentItem item, boolean isNew)
    {
        return new DrawingItem(false,item, isNew);
    }

    public static DrawingItem create(ContentItem item, boolean isNew)
    {
        return of(item, isNew);
    }

    /**
     * isCreator is final and never changes here. A creator entry given content has its type
     * overwritten with the content's type. A null item clears content but keeps the previous type.
     */
    public void setContent(ContentItem item)
    {
        this.content = item;
        if(item != null)
        {
            switch (item.getType())
            {
                case TITLE:
                    this.type = ItemType.TITLE;
                    break;
                case BODY:
                    this.type = ItemType.BODY;
                    break;
                case POINT:
                    this.type = ItemType.POINT;
                    break;
                case ROUTE:
                    this.type = ItemType.ROUTE;
                    break;
                case DRAWING:
                    this.type = ItemType.DRAWING;
                    break;
                case YOUTUBE:
                    this.type = ItemType.YOUTUBE;
                    break;
                case ARRAY:
                    this.type = ItemType.ARRAY;
                    break;
                case ERROR:
                    this.type = ItemType.ERROR;
                    break;
            }
        }
    }
}
