/*
 * Models the rows of a sharing screen as one tagged type. Each nested subclass carries its own
 * immutable payload and passes a fixed SharingItemType to the private base constructor, so code
 * can switch on type and then cast to the matching subclass. The base constructor and every
 * subclass constructor are private, so instances come only from the static factory methods at the
 * end, and no class outside SharingItem can extend it. MoreCommentItem and PlaceholderItem carry
 * no data beyond their type.
 */
package com.alrivel.doweing.fragment.group.item;

import android.view.View;

import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItemInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.clustering.MissionGrid;

import java.util.List;

public class SharingItem {
    /**
     * One constant per nested subclass, fixed in each subclass constructor; for example
     * GroupInfoItem uses GROUP and ImageItemsItem uses IMAGE_ITEMS.
     */
    public enum SharingItemType {
        NAVIGATION,
        COLLECTION,
        BINGO_COLLECTION,
        ACHIEVEMENTS,
        CERTIFICATE,
        DESCRIPTION,
        IMAGE_ITEMS,
        GROUP,
        VIDEO,
        ADD_COMMENT,
        COMMENT,
        MORE_COMMENT,
        PLACEHOLDER,
    }

    /**
     * Set once by the subclass and never changed, so switching on it is enough to choose the cast.
     */
    public final SharingItemType type;

    private SharingItem(SharingItemType type) {
        this.type = type;
    }

    public static class NavigationItem extends SharingItem {
        /**
         * Supplies a label and binds a row view for a navigation entry; what binding does is left
         * to the implementer.
         */
        public interface NavigationAction {
            String getLabel();

            void bindView(View view, NavigationItem item);
        }

        /**
         * A resource id and a string label are both stored as given; the item does not choose
         * between them.
         */
        public final int labelRes;
        public final String label;
        public final NavigationAction action;

        private NavigationItem(int labelRes, String label, NavigationAction action) {
            super(SharingItemType.NAVIGATION);
            this.labelRes = labelRes;
            this.label = label;
            this.action = action;
        }
    }

    public static class CollectionItem extends SharingItem {
        public final List<MissionProxy> missions;

        private CollectionItem(List<MissionProxy> missions) {
            super(SharingItemType.COLLECTION);
            // Lists are stored by reference, not copied, so later changes the caller makes to them
            // show through the item.
            this.missions = missions;
        }
    }

    public static class BingoCollectionItem extends SharingItem {
        /**
         * Lets the bingo item ask whether its card is complete without holding the rule itself.
         */
        public interface BingoChecker {
            boolean isComplete();
        }

        public final MissionGrid bingoCard;
        public final BingoChecker checker;

        private BingoCollectionItem(MissionGrid bingoCard, BingoChecker checker) {
            super(SharingItemType.BINGO_COLLECTION);
            this.bingoCard = bingoCard;
            this.checker = checker;
        }
    }

    public static class AchievementsItem extends SharingItem {
        public final List<AchievementCache> achievements;

        private AchievementsItem(List<AchievementCache> achievements) {
            super(SharingItemType.ACHIEVEMENTS);
            this.achievements = achievements;
        }
    }

    public static class CertificateItem extends SharingItem {
        public final Certificate cover;

        private CertificateItem(Certificate cover) {
            super(SharingItemType.CERTIFICATE);
            this.cover = cover;
        }
    }

    public static class DescriptionItem extends SharingItem {
        public final String text;

        private DescriptionItem(String text) {
            super(SharingItemType.DESCRIPTION);
            this.text = text;
        }
    }

    public static class ImageItemsItem extends SharingItem {
        public final List<Certificate> covers;
        public final List<String> titles;

        private ImageItemsItem(List<Certificate> covers, List<String> titles) {
            super(SharingItemType.IMAGE_ITEMS);
            // The two lists are read in parallel, so their sizes must match: 3 covers with 2
            // titles throw IllegalArgumentException, and a null list fails with
            // NullPointerException at this check.
            if (covers.size() != titles.size()) {
                throw new IllegalArgumentException("covers.size() != titles.size()");
            }
            this.covers = covers;
            this.titles = titles;
        }
    }

    public static class GroupInfoItem extends SharingItem {
        public final Certificate group;
        public final String groupName;
        public final String groupDescription;

        private GroupInfoItem(Certificate group, String groupName, String groupDescription) {
            super(SharingItemType.GROUP);
            this.group = group;
            this.groupName = groupName;
            this.groupDescription = groupDescription;
        }
    }

    public static class VideoItem extends SharingItem {
        public final List<String> urls;

        private VideoItem(List<String> urls) {
            super(SharingItemType.VIDEO);
            this.urls = urls;
        }
    }

    public static class AddCommentItem extends SharingItem {
        public final Member author;

        private AddCommentItem(Member author) {
            super(SharingItemType.ADD_COMMENT);
            this.author = author;
        }
    }

    public static class CommentItem extends SharingItem {
        public final Member author;
        public final CommentItemInfo attachments;

        private CommentItem(Member author, CommentItemInfo attachments) {
            super(SharingItemType.COMMENT);
            this.author = author;
            this.attachments = attachments;
        }
    }

    public static class MoreCommentItem extends SharingItem {
        /**
         * Carries nothing but its type; moreComment() builds a new instance on each call.
         */
        private MoreCommentItem() {
            super(SharingItemType.MORE_COMMENT);
        }
    }

    public static class PlaceholderItem extends SharingItem {
        private PlaceholderItem() {
            super(SharingItemType.PLACEHOLDER);
        }
    }

    /**
     * The factory methods mirror the subclass constructors one to one and add no checks of their
     * own; only imageItems can throw, through ImageItemsItem.
     */
    public static NavigationItem navigation(int labelRes, String label, NavigationItem.NavigationAction action) {
        return new NavigationItem(labelRes, label, action);
    }

    public static CollectionItem collection(List<MissionProxy> missions) {
        return new CollectionItem(missions);
    }

    public static BingoCollectionItem bingoCollection(MissionGrid bingoCard, BingoCollectionItem.BingoChecker checker) {
        return new BingoCollectionItem(bingoCard, checker);
    }

    public static AchievementsItem achievements(List<AchievementCache> achievements) {
        return new AchievementsItem(achievements);
    }

    public static CertificateItem certificate(Certificate cover) {
        return new CertificateItem(cover);
    }

    public static DescriptionItem description(String text) {
        return new DescriptionItem(text);
    }

    public static ImageItemsItem imageItems(List<Certificate> covers, List<String> titles) {
        return new ImageItemsItem(covers, titles);
    }

    public static GroupInfoItem group(Certificate group, String groupName, String groupDescription) {
        return new GroupInfoItem(group, groupName, groupDescription);
    }

    public static VideoItem video(List<String> urls) {
        return new VideoItem(urls);
    }

    public static AddCommentItem addComment(Member author) {
        return new AddCommentItem(author);
    }

    public static CommentItem comment(Member author, CommentItemInfo attachments) {
        return new CommentItem(author, attachments);
    }

    public static MoreCommentItem moreComment() {
        return new MoreCommentItem();
    }

    public static PlaceholderItem placeholder() {
        return new PlaceholderItem();
    }
}
