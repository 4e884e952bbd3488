/*
 * Builds the media panel's item list for the panel's current display type and hands it to
 * MediaListApplyTask through runOnUiThread. Each source object becomes one or more GroupAlbum
 * entries, paired with the MemberInfo whose id equals its user id, or with a default GroupInfo for
 * that id when no member matches. Before each source object the task compares its loadId with the
 * panel's and returns without applying anything once they differ. When the panel's
 * sortByCreatedTime is set, the list is sorted newest first.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.MemberInfo;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.fragment.group.item.GroupAlbum;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ThreadChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

class MediaListLoadTask extends BackgroundTask {

    final GroupMediaSlidingUpPanel panel;

    /**
     * Source for display types 2 and 8; when null those types produce an empty list.
     */
    final Collection pins;

    /**
     * Searched linearly for each source object; when null, no lookup or default is made and every
     * item gets a null owner.
     */
    final Collection members;

    final Collection drawings;

    final Collection posts;

    final Collection challenges;

    final Collection routes;

    /**
     * Id this load was started with; compared with panel.loadId to tell whether a newer load has
     * replaced this one.
     */
    final int loadId;

    /**
     * Run by MediaListApplyTask only when no cursor item was scrolled to; may be null.
     */
    final Runnable onComplete;

    MediaListLoadTask(GroupMediaSlidingUpPanel panel, Collection pins, int loadId, Collection members, Collection drawings, Collection posts, Collection challenges, Collection routes, Runnable onComplete) {
        this.panel = panel;
        this.pins = pins;
        this.loadId = loadId;
        this.members = members;
        this.drawings = drawings;
        this.posts = posts;
        this.challenges = challenges;
        this.routes = routes;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        // Paired with the end call after the list is handed to the main thread, logged under the
        // panel's TAG as refresh.
        ThreadChecker.Logger threadId = ThreadChecker.begin();

        // Raw list of GroupAlbum; it stays empty for an unknown display type or a null source and
        // is still passed to the apply task.
        final ArrayList items = new ArrayList();

        // Each loop stops as soon as a newer load has started
        switch (this.panel.displayType) {
            case 2:
                // Display type 2: each pin adds one item per video and one per certificate, all
                // sharing the pin and its owner.
                if (this.pins != null) {
                    for (Object pinObject : this.pins) {
                        Pin pin = (Pin) pinObject;

                        if (this.loadId != this.panel.loadId) {
                            return;
                        }

                        GroupInfo findGroup = null;

                        // The member search is linear per pin, so the work grows with pins times
                        // members.
                        if (this.members != null) {
                            for (Object infoObject : this.members) {
                                MemberInfo groupInfo = (MemberInfo) infoObject;
                                if (pin.getUserId() == groupInfo.getId()) {
                                    findGroup = groupInfo;
                                    break;
                                }
                            }

                            // A user id with no matching member gets GroupInfo.createDefault for
                            // that id, so the item still carries an owner.
                            if (findGroup == null) {
                                findGroup = GroupInfo.createDefault(pin.getUserId());
                            }
                        }

                        for (GroupMember me : pin.getVideos()) {
                            items.add(GroupAlbum.ofMember(me, pin, findGroup));
                        }

                        for (Certificate certificate : pin.getCertificates()) {
                            items.add(GroupAlbum.ofCertificate(certificate, pin, findGroup));
                        }
                    }

                    // Long.compare with m2 first orders newest first by the member's created time:
                    // times 100 and 300 sort as 300, then 100. Collections.sort is stable, so
                    // equal times keep their pin order.
                    if (this.panel.sortByCreatedTime) {
                        Collections.sort(items, new Comparator<GroupAlbum>() {
                            @Override
                            public int compare(GroupAlbum m1, GroupAlbum m2) {
                                return Long.compare(m2.member.getCreatedTime(), m1.member.getCreatedTime());
                            }
                        });
                    }
                }
                break;
            case 4:
                // Display type 4: one item per drawing, sorted by the drawing's created time.
                if (this.drawings != null) {
                    for (Object drawObject : this.drawings) {
                        Drawing drawing = (Drawing) drawObject;

                        if (this.loadId != this.panel.loadId) {
                            return;
                        }

                        GroupInfo findUser = null;

                        if (this.members != null) {
                            for (Object memberObject : this.members) {
                                MemberInfo user = (MemberInfo) memberObject;
                                if (drawing.getUserId() == user.getId()) {
                                    findUser = user;
                                    break;
                                }
                            }

                            if (findUser == null) {
                                findUser = GroupInfo.createDefault(drawing.getUserId());
                            }
                        }

                        items.add(GroupAlbum.ofDrawing(drawing, findUser));
                    }

                    if (this.panel.sortByCreatedTime) {
                        Collections.sort(items, new Comparator<GroupAlbum>() {
                            @Override
                            public int compare(GroupAlbum m1, GroupAlbum m2) {
                                return Long.compare(m2.drawing.getCreatedTime(), m1.drawing.getCreatedTime());
                            }
                        });
                    }
                }
                break;
            case 8:
                // Display type 8: one item per pin, built by a factory chosen from the pin type.
                if (this.pins != null) {
                    for (Object pinObject : this.pins) {
                        Pin pin = (Pin) pinObject;

                        if (this.loadId != this.panel.loadId) {
                            return;
                        }

                        GroupInfo findGroup = null;

                        if (this.members != null) {
                            for (Object muObject : this.members) {
                                MemberInfo groupInfo = (MemberInfo) muObject;
                                if (pin.getUserId() == groupInfo.getId()) {
                                    findGroup = groupInfo;
                                    break;
                                }
                            }

                            if (findGroup == null) {
                                findGroup = GroupInfo.createDefault(pin.getUserId());
                            }
                        }

                        GroupAlbum item;

                        // Check-in, audio-guide and plain pins take their first certificate, or
                        // null when there is none; check-ins also get the members found by
                        // findCheckedInMembers, and speed cams take no certificate.
                        if (pin.getType() == GroupRoles.PinType.CHECK_IN) {
                            ArrayList certificates = pin.getCertificates();
                            item = GroupAlbum.ofCheckIn(pin, certificates.size() > 0 ? (Certificate) certificates.get(0) : null, findGroup, GroupViewManager.findCheckedInMembers(this.members, pin));
                        } else if (pin.getType() == GroupRoles.PinType.AUDIO_GUIDE) {
                            ArrayList certificates = pin.getCertificates();
                            item = GroupAlbum.ofAudioGuide(pin, certificates.size() > 0 ? (Certificate) certificates.get(0) : null, findGroup);
                        } else if (pin.getType() == GroupRoles.PinType.SPEED_CAM) {
                            item = GroupAlbum.ofSpeedCam(pin, findGroup);
                        } else {
                            ArrayList certificates = pin.getCertificates();
                            item = GroupAlbum.ofPin(pin, certificates.size() > 0 ? (Certificate) certificates.get(0) : null, findGroup);
                        }

                        items.add(item);
                    }

                    if (this.panel.sortByCreatedTime) {
                        Collections.sort(items, new Comparator<GroupAlbum>() {
                            @Override
                            public int compare(GroupAlbum m1, GroupAlbum m2) {
                                return Long.compare(m2.pin.getCreatedTime(), m1.pin.getCreatedTime());
                            }
                        });
                    }
                }
                break;
            case 16:
                // Display type 16 merges posts and challenges into one list; a null collection
                // adds nothing from that side.
                if (this.posts != null) {
                    for (Object postsObject : this.posts) {
                        GroupPost post = (GroupPost) postsObject;

                        if (this.loadId != this.panel.loadId) {
                            return;
                        }

                        GroupInfo findUser = null;

                        if (this.members != null) {
                            for (Object memberObject : this.members) {
                                MemberInfo user = (MemberInfo) memberObject;
                                if (post.getUserId() == user.getId()) {
                                    findUser = user;
                                    break;
                                }
                            }

                            if (findUser == null) {
                                findUser = GroupInfo.createDefault(post.getUserId());
                            }
                        }

                        items.add(GroupAlbum.ofPost(post, findUser));
                    }
                }

                if (this.challenges != null) {
                    for (Object challengesObject : this.challenges) {
                        Challenge challenge = (Challenge) challengesObject;

                        // The stale check repeats here so a newer load also stops the challenge
                        // pass.
                        if (this.loadId != this.panel.loadId) {
                            return;
                        }

                        GroupInfo findUser = null;

                        if (this.members != null) {
                            for (Object memberObject : this.members) {
                                MemberInfo user = (MemberInfo) memberObject;
                                if (challenge.getUserId() == user.getId()) {
                                    findUser = user;
                                    break;
                                }
                            }

                            if (findUser == null) {
                                findUser = GroupInfo.createDefault(challenge.getUserId());
                            }
                        }

                        items.add(GroupAlbum.ofChallenge(challenge, findUser));
                    }
                }

                // Sorted outside the null checks because either source may fill the list; each
                // item's time comes from its post when present, otherwise from its challenge.
                if (this.panel.sortByCreatedTime) {
                    Collections.sort(items, new Comparator<GroupAlbum>() {
                        @Override
                        public int compare(GroupAlbum m1, GroupAlbum m2) {
                            return Long.compare((m2.post != null) ? m2.post.getCreatedTime() : m2.challenge.getCreatedTime(), (m1.post != null) ? m1.post.getCreatedTime() : m1.challenge.getCreatedTime());
                        }
                    });
                }
                break;
            case 32:
                // Display type 32: one item per route, sorted by the route's created time.
                if (this.routes != null) {
                    for (Object routeObject : this.routes) {
                        Route route = (Route) routeObject;

                        if (this.loadId != this.panel.loadId) {
                            return;
                        }

                        GroupInfo findUser = null;

                        if (this.members != null) {
                            for (Object memberObject : this.members) {
                                MemberInfo user = (MemberInfo) memberObject;
                                if (route.getUserId() == user.getId()) {
                                    findUser = user;
                                    break;
                                }
                            }

                            if (findUser == null) {
                                findUser = GroupInfo.createDefault(route.getUserId());
                            }
                        }

                        items.add(GroupAlbum.ofRoute(route, findUser));
                    }

                    if (this.panel.sortByCreatedTime) {
                        Collections.sort(items, new Comparator<GroupAlbum>() {
                            @Override
                            public int compare(GroupAlbum m1, GroupAlbum m2) {
                                return Long.compare(m2.route.getCreatedTime(), m1.route.getCreatedTime());
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

        // Reached only if no newer load was seen during the loops; the apply task checks loadId
        // again because another load may start before it runs.
        this.runOnUiThread(new MediaListApplyTask(this, items));
        threadId.end(GroupMediaSlidingUpPanel.TAG, "refresh");
    }
}
