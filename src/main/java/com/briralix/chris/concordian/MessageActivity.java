/*
 * Opens the message screen as a single MessageGroupFragment that fills the activity content,
 * taking its arguments from the launching Intent. When a message group id, a type letter and a
 * current user are all present, the fragment opens that group with a user id picked by type.
 * Otherwise it opens by the menuId extra, which is null if the Intent lacks it.
 */
package com.briralix.chris.concordian;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MessageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String menuId = getIntent().getStringExtra("menuId");
		Boolean newAPI = getIntent().getBooleanExtra("newAPI", false);
		String userSource = getIntent().getStringExtra("type");
		String messageGroupId = getIntent().getStringExtra("messageGroupId");
		setContentView(R.layout.message_activity);
		if (messageGroupId != null && userSource != null && Concordian.getInstance().getCurrentUserObject() != null)
		{
			//get user id and user type
			String userId = Concordian.getInstance().getCurrentUserObject().getUserId();
			// e, p and s select the staff, parent and student ids; any other letter keeps the
			// general user id.
			if (userSource.equalsIgnoreCase("e"))
			{
				userId = Concordian.getInstance().getCurrentUserObject().getStaffUserId();
			}
			else if (userSource.equalsIgnoreCase("p"))
			{
				userId = Concordian.getInstance().getCurrentUserObject().getParentUserId();
			}
			else if (userSource.equalsIgnoreCase("s"))
			{
				userId = Concordian.getInstance().getCurrentUserObject().getStudentUserId();
			}
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, MessageGroupFragment.newInstance(userId, messageGroupId, newAPI)).commit();
		}
		else
		{
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, MessageGroupFragment.newInstance(menuId, newAPI)).commit();
		}
	}
}
