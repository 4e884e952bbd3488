/*
 * Stores two snapshots of group 903 through GroupApi.storeGroup on a background task and reads
 * them back as cache models. The first has the signed-in user's status expectant and Bob
 * expectant. The second has no status and makes Bob a member. The Member object read after the
 * first store is checked again after the second.
 */
package com.alrivel.doweing.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group from the server is stored with its members and their roles, and changes with it. */
@RunWith(RobolectricTestRunner.class)
public class Group2Test {

    /**
     * JSON for one member: the id, a username built from it, the given full name and role, and
     * every other field null.
     */
    private static String user(long id, String name, String role) {
        return "{\"id\":" + id + ",\"username\":\"u" + id + "\",\"full_name\":\"" + name + "\",\"gender\":null,\"birthday\":null,"
                + "\"locale\":null,\"avatar\":null,\"avatar_url\":null,\"created_at\":null,\"updated_at\":null,\"role\":\"" + role + "\"}";
    }

    /** Group 903 as the signed-in user sees it: their own standing, and Ann (907) and Bob (908) in it. */
    private static app.api.model.Group2 group(String status, String bobsRole) throws Exception {
        // status is spliced in as raw JSON, so callers pass a quoted string or the bare literal
        // null.
        return new app.api.model.Group2("{\"id\":903,\"category_id\":null,\"type\":\"closed\",\"name\":\"Hikers\",\"short_name\":null,"
                + "\"description\":null,\"avatar\":null,\"avatar_url\":null,\"created_at\":null,\"updated_at\":null,"
                + "\"role\":\"member\",\"status\":" + status + ",\"users\":{\"items\":[" + user(907, "Ann", "owner") + ","
                + user(908, "Bob", bobsRole) + "],\"count\":2,\"total\":2,\"limit\":20,\"sort\":null,\"order\":null,\"page\":1}}");
    }

    /**
     * Goes through ChallengeTest.runInBackground, so the main looper is idled before the caller
     * reads.
     */
    private static void store(final app.api.model.Group2 group) throws InterruptedException {
        ChallengeTest.runInBackground(new BackgroundTask() {
            @Override
            public void run() {
                GroupApi.storeGroup(group);
            }
        });
    }

    @Test
    public void membersKeepTheirRolesAndAnApprovalChangesThem() throws Exception {
        store(group("\"expectant\"", "expectant"));
        Group2 hikers = Group2.findById(903, null);
        assertEquals(GroupType.CLOSED, hikers.getType());
        // Asked to join: the pending status wins over the role
        assertEquals(MemberStatus.EXPECTANT, hikers.getMemberStatus());
        // The owner id comes from the member whose role is owner, Ann.
        assertEquals(907, hikers.getOwnerId());
        assertEquals(MemberStatus.OWNER, ((Member) GroupInfo.find(907, hikers)).getStatus());
        Member bob = (Member) GroupInfo.find(908, hikers);
        assertEquals(MemberStatus.EXPECTANT, bob.getStatus());
        // Bob's pending request is not yet handled.
        assertFalse(bob.isHandled());

        store(group("null", "member"));
        assertEquals(MemberStatus.MEMBER, Group2.findById(903, null).getMemberStatus());
        // The bob instance read before the second store now reports handled, so a stored change
        // reaches objects already handed out.
        assertTrue(bob.isHandled());
        // A fresh lookup gives Bob the role from the second snapshot.
        assertEquals(MemberStatus.MEMBER, ((Member) GroupInfo.find(908, hikers)).getStatus());
    }
}
