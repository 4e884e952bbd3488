package com.alrivel.doweing.challenge;

/**
 * Another holder name for the same enums: Constants.PinType, Constants.GroupType and
 * Constants.MemberStatus are the GroupRoles ones.
 */
public interface Constants extends GroupRoles {
}
