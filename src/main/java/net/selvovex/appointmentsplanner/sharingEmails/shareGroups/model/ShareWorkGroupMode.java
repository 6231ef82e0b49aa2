/*
 * Implements the share-group model contract, and setGroupList receives a group list but stores
 * nothing.
 */
package net.selvovex.appointmentsplanner.sharingEmails.shareGroups.model;

import java.util.List;

import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.ShareWorkGroupMVP;

public class ShareWorkGroupMode implements ShareWorkGroupMVP.ModelOps {

	@Override
	public void setGroupList(List<MyGroupItem> result) {
	}

}
