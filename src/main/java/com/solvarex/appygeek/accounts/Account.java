/*
 * Holds one user profile as public fields and provides display helpers: a joined name, an ordinal
 * ranking with a region suffix, a localized rank, and a summary line. Name helpers treat null, ""
 * and the literal "null" as missing, and split fills a missing last name with "null" to match that
 * rule. equals compares every field, with null-aware and content-based checks for arrays. The
 * Parcelable methods write and read the fields in one fixed order.
 */
package com.solvarex.appygeek.accounts;

import android.content.Context;
import android.ext.app.Application;
import android.ext.content.res.ResourcesUtils;
import android.ext.text.StringUtils;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeek.R;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;

public class Account implements Parcelable
{
	public static final int[] I_EMPTY = new int[0];
	public static final String[] S_EMPTY = new String[0];

	public String id;
	public String provider;
	public String uid;
	public int regionId;
	public String firstName;
	public String lastName;
	public String email;
	public String password;
	public String description;
	public String icon;
	public boolean newsletter;
	public boolean digest;
	public int privacy;
	/**
	 * The array fields start as shared empty arrays rather than null. This matters only until a
	 * parcel or caller replaces them.
	 */
	public int[] tags = I_EMPTY;
	public int[] filter = I_EMPTY;
	public int ranking;
	public String rank = "citizen";
	public String[] followings = S_EMPTY;
	public String[] followers = S_EMPTY;
	public int[] expertise = I_EMPTY;
	public int nbActivities;
	public int nbLike;
	public byte[] profileData;
	public int nbRead;
	public int nbRate;
	public int nbShare;

	public int status;
	public String errorMessage;

	public Account()
	{
		// empty
	}

	public Account(String id, String firstName, String lastName)
	{
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String name()
	{
		return concat(firstName, lastName);
	}

	public String ranking()
	{
		String ranking = NumberFormat.ordinalize(this.ranking);
		// The region code is appended only for accounts outside the current region.
		if (regionId != API.getRegionId())
		{
			ranking += " (" + API.getRegionCode(regionId) + ")";
		}
		return ranking;
	}

	public String rank()
	{
		Context context = Application.getInstance();
		String rank = null;
		// Only "citizen" and "expert" map to localized strings, and any other value returns null.
		switch (this.rank)
		{
			case "citizen":
				rank = context.getString(R.string.citizen);
				break;

			case "expert":
				rank = context.getString(R.string.expert);
				break;
		}
		return rank;
	}

	public String info()
	{
		Context context = Application.getInstance();
		// The ranking is shown when it is positive and below 1000. The user's own account shows it
		// at any positive value, so 1500 appears only for isMe().
		String ranking = (this.ranking > 0 && (this.ranking < 1000 || isMe())) ? ranking() : "";
		String activities = nbActivities > 0 ? ResourcesUtils.getQuantityString(context, R.plurals.activities, nbActivities) : "";
		return StringUtils.concat(new String[] { ranking, activities }, " - ");
	}

	public boolean isMe()
	{
		// This compares against the stored account id of the signed-in user, and it needs id to be
		// non-null.
		return id.equals(AccountManager.getAccountId(Application.getInstance()));
	}

	public boolean isExpert()
	{
		return "expert".equals(rank);
	}

	public boolean isPrivate()
	{
		// Only privacy value 1 counts as public.
		return privacy != 1;
	}

	public boolean follow(Account account)
	{
		// This checks whether the given account's id is among this account's followings.
		return ArrayUtils.indexOf(followings, account.id) != -1;
	}

	public static String getDefaultDescription(ArrayList<Tag> userTags)
	{
		StringBuffer description = new StringBuffer();
		int count = 0;
		for (Tag userTag : userTags)
		{
			// The SURVEYS and FAQ tags never appear and do not count toward the limit.
			if (userTag.id == Tag.SURVEYS || userTag.id == Tag.FAQ)
			{
				continue;
			}

			// at most three tags
			if (count++ == 3)
			{
				break;
			}

			if (description.length() > 0)
			{
				description.append(", ");
			}
			description.append(userTag.name);
		}

		return description.toString();
	}

	public static String concat(String firstName, String lastName)
	{
		String name;
		// For example, ("Ann", "null") gives "Ann", and (null, "") gives "".
		if (!isEmpty(firstName))
		{
			if (!isEmpty(lastName))
			{
				name = firstName + " " + lastName;
			}
			else
			{
				name = firstName;
			}
		}
		else if (!isEmpty(lastName))
		{
			name = lastName;
		}
		else
		{
			name = "";
		}
		return name;
	}

	public static String[] split(String name)
	{
		// The name splits only at the first space, so "Ann Lee Ray" gives {"Ann", "Lee Ray"}.
		int space = name.indexOf(' ');
		if (space != -1)
		{
			String firstName = name.substring(0, space);
			String lastName = name.substring(space + 1);

			if (!isEmpty(firstName) && !isEmpty(lastName))
			{
				return new String[] { firstName, lastName };
			}
		}
		// With no space, or an empty part such as in " Ann", the whole name is kept and the last
		// name is "null". concat treats that as missing and returns the name unchanged.
		return new String[] { name, "null" };
	}

	static boolean isEmpty(String data)
	{
		return data == null || data.equals("") || data.equals("null");
	}

	@Override
	public boolean equals(Object account)
	{
		if (!(account instanceof Account))
		{
			return false;
		}

		Account other = (Account) account;
		return true
			&& equals(id, other.id)
			&& equals(provider, other.provider)
			&& equals(uid, other.uid)
			&& equals(regionId, other.regionId)
			&& equals(firstName, other.firstName)
			&& equals(lastName, other.lastName)
			&& equals(email, other.email)
			&& equals(password, other.password)
			&& equals(description, other.description)
			&& equals(icon, other.icon)
			&& equals(newsletter, other.newsletter)
			&& equals(digest, other.digest)
			&& equals(privacy, other.privacy)
			&& equals(tags, other.tags)
			&& equals(filter, other.filter)
			&& equals(ranking, other.ranking)
			&& equals(rank, other.rank)
			&& equals(followings, other.followings)
			&& equals(followers, other.followers)
			&& equals(expertise, other.expertise)
			&& equals(nbActivities, other.nbActivities)
			&& equals(nbLike, other.nbLike)
			&& equals(profileData, other.profileData)
			&& equals(nbRead, other.nbRead)
			&& equals(nbRate, other.nbRate)
			&& equals(nbShare, other.nbShare);
	}

	private static boolean equals(String a, String b)
	{
		// Two nulls are equal, while a null against a value is not.
		return (a != null) ? a.equals(b) : b == null;
	}

	private static boolean equals(String[] a, String[] b)
	{
		return (a != null) ? Arrays.equals(a, b) : b == null;
	}

	private static boolean equals(boolean a, boolean b)
	{
		return a == b;
	}

	private static boolean equals(int a, int b)
	{
		return a == b;
	}

	private static boolean equals(int[] a, int[] b)
	{
		return (a != null) ? Arrays.equals(a, b) : b == null;
	}

	private static boolean equals(byte[] a, byte[] b)
	{
		return (a != null) ? Arrays.equals(a, b) : b == null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// This order must match createFromParcel exactly, because the parcel is read by position.
		out.writeString(id);
		out.writeString(provider);
		out.writeString(uid);
		out.writeInt(regionId);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(email);
		out.writeString(password);
		out.writeString(description);
		out.writeString(icon);
		// Booleans are written as 1 or 0, and reading treats any nonzero value as true.
		out.writeInt(newsletter ? 1 : 0);
		out.writeInt(digest ? 1 : 0);
		out.writeInt(privacy);
		out.writeIntArray(tags);
		out.writeIntArray(filter);
		out.writeInt(ranking);
		out.writeString(rank);
		out.writeStringArray(followings);
		out.writeStringArray(followers);
		out.writeIntArray(expertise);
		out.writeInt(nbActivities);
		out.writeInt(nbLike);
		out.writeByteArray(profileData);
		out.writeInt(nbRead);
		out.writeInt(nbRate);
		out.writeInt(nbShare);
	}

	@Override
	public String toString()
	{
		return name();
	}

	public static final Creator<Account> CREATOR = new Creator<Account>() {

		@Override
		public Account createFromParcel(Parcel in)
		{
			// Fields are read in the same order they were written.
			Account account = new Account();
			account.id = in.readString();
			account.provider = in.readString();
			account.uid = in.readString();
			account.regionId = in.readInt();
			account.firstName = in.readString();
			account.lastName = in.readString();
			account.email = in.readString();
			account.password = in.readString();
			account.description = in.readString();
			account.icon = in.readString();
			account.newsletter = in.readInt() != 0;
			account.digest = in.readInt() != 0;
			account.privacy = in.readInt();
			account.tags = in.createIntArray();
			account.filter = in.createIntArray();
			account.ranking = in.readInt();
			account.rank = in.readString();
			account.followings = in.createStringArray();
			account.followers = in.createStringArray();
			account.expertise = in.createIntArray();
			account.nbActivities = in.readInt();
			account.nbLike = in.readInt();
			account.profileData = in.createByteArray();
			account.nbRead = in.readInt();
			account.nbRate = in.readInt();
			account.nbShare = in.readInt();

			return account;
		}

		@Override
		public Account[] newArray(int size)
		{
			return new Account[size];
		}
	};
}
