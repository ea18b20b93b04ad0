package com.solvarex.appygeek;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Tag cloud of a news (its tags) or of a tag (the tags of its latest news). The more often a tag
 * comes up, the larger it is drawn; a tap opens its flow.
 */
public class CloudActivity extends BaseActivity {

	private Tag m_tag;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		if (isNightMode())
			setTheme(R.style.Theme_Black_Toolbar);

		setContentView(R.layout.cloud);
		setActionBarTitle(getString(R.string.options_tags));

		if (args[0] instanceof News) {
			ArrayList<News> flow = new ArrayList<News>();
			flow.add((News)args[0]);
			setCloud(flow);
		}
		else {
			m_tag = (Tag)args[0];
			setActionBarTitle(getString(R.string.options_tags), m_tag.name);
			loadCloud();
		}
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		Stats.onOpenCloud(m_tag, 0);
	}

	private void loadCloud() {
		new BaseTask<ArrayList<News>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				int size = getResources().getInteger(R.integer.flow_size);
				publishProgress(API.getFlow(CloudActivity.this, m_tag, 1, 0, size, true));
			}

			@Override
			protected void onProgressUpdate(ArrayList<News> flow) {
				if (!isDestroyed())
					setCloud(flow);
			}
		}.execute();
	}

	private void setCloud(ArrayList<News> flow) {
		// Each tag once, with the number of news that carry it.
		final ArrayList<Tag> tags = new ArrayList<Tag>();
		final ArrayList<Integer> counts = new ArrayList<Integer>();

		for (News news : flow)
			for (Tag tag : news.tags) {
				if (tag.equals(m_tag))
					continue;
				int i = tags.indexOf(tag);
				if (i == -1) {
					tags.add(tag);
					counts.add(1);
				}
				else
					counts.set(i, counts.get(i) + 1);
			}

		// Most frequent first, the server's weight breaking ties.
		ArrayList<Tag> ranked = new ArrayList<Tag>(tags);
		Collections.sort(ranked, new Comparator<Tag>() {
			@Override
			public int compare(Tag a, Tag b) {
				int c = counts.get(tags.indexOf(b)) - counts.get(tags.indexOf(a));
				return c != 0 ? c : Tag.ORDER_BY_WEIGHT.compare(a, b);
			}
		});

		// Sizes run from 32dp for the top tag down to 14dp for the last one; the cloud keeps the
		// order in which the tags came.
		SpannableStringBuilder text = new SpannableStringBuilder();

		for (final Tag tag : tags) {
			int rank = ranked.indexOf(tag);
			int size = ranked.size() > 1 ? 32 - 18 * rank / (ranked.size() - 1) : 32;

			int start = text.length();
			text.append(tag.name);
			text.setSpan(new AbsoluteSizeSpan(size, true), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Stats.onCloudSelection(tag);
					startActivity(FlowActivity.class, tag);
				}
			}, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.append("   ");
		}

		TextView cloud = (TextView)findViewById(R.id.cloud);
		cloud.setMovementMethod(LinkMovementMethod.getInstance());
		cloud.setText(text);
	}
}
