/*
 * Shows a horizontal strip of page thumbnails for a PDF reader. The constructor turns the size
 * strings into thumbnail dimensions and fills the layout with a TwoWayView. Its adapter binds each
 * URL in thumbs to an ImageHolder cell with a 1-based page label. Tapping a cell sends that page's
 * 0-based index to pdfReaderView, which must be assigned before any tap. showIndex moves the strip
 * to a given thumbnail.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import org.lucasr.twowayview.TwoWayView;

import java.util.ArrayList;

import manage.Utility;
import manage.downloadmanager.UIUrlImage;

public class PdfCarousel extends RelativeLayout {
	/**
	 * Set from outside after construction; each ImageHolder click calls setDisplayedPage on it.
	 */
	public MuPDFReaderView pdfReaderView;
	/**
	 * One image URL per page, where the list position is the page index.
	 */
	ArrayList<String> thumbs;
	TwoWayView mPreview;
	float thumbWidth;
	float thumbHeight;
	UIViewPager pager;
	/**
	 * Both size strings must parse as floats, or Float.parseFloat throws NumberFormatException.
	 * They pass through Utility.convertPxToDpi before being used as cell sizes.
	 */
	public  PdfCarousel(Context context, ArrayList<String> thumbs, String thumbWidth, String thumbHeight) {
		super(context);
		this.thumbs = thumbs;
		this.thumbWidth = Utility.convertPxToDpi(Float.parseFloat(thumbWidth));
		this.thumbHeight = Utility.convertPxToDpi(Float.parseFloat(thumbHeight));

		//creates new TwoWayView
		mPreview = new TwoWayView(getContext());
		mPreview.setOrientation(TwoWayView.Orientation.HORIZONTAL);
		mPreview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

		PDFPreviewPagerAdapter pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(getContext());
		mPreview.setAdapter(pdfPreviewPagerAdapter);

		addView(mPreview);

		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Takes a 0-based position in thumbs.
	 */
	public void showIndex(int index){
		mPreview.setSelection(index);
	}
	public float getThumbHeight() {
		return thumbHeight;
	}

	//pdfpreview adapter
	public class PDFPreviewPagerAdapter extends BaseAdapter{
		private Context mContext;

		public PDFPreviewPagerAdapter(Context context){
			this.mContext = context;
		}

		public int getCount() {
			return thumbs.size();
		}

		/**
		 * The adapter works from positions only, so getItem returns null and getItemId is the
		 * position itself.
		 */
		public Object getItem(int pPosition) {
			return null;
		}

		public long getItemId(int pPosition) {
			return pPosition;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			// A recycled cell keeps its children and size, and refresh then only changes its URL,
			// text and index.
			if (rowView == null) {
				rowView = new ImageHolder(getContext());
				// Sizes are truncated to whole pixels, for example 120.7 becomes 120.
				rowView.setLayoutParams(new TwoWayView.LayoutParams((int)thumbWidth, (int)thumbHeight));
			}

			((ImageHolder)rowView).refresh(thumbs.get(position),position,String.valueOf(position+1));

			return rowView;
		}
	}
	//image holder
	class ImageHolder extends RelativeLayout{

		UIUrlImage image;
		TextView label;
		/**
		 * Page index of the thumbnail currently bound. refresh updates it because cells are
		 * recycled, so the click listener reads it at the time of the click.
		 */
		int currentIndex = 0;
		public ImageHolder(Context context) {
			super(context);

			setBackgroundColor(Color.WHITE);

			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pdfReaderView.setDisplayedPage(currentIndex);
				}
			});

		}
		public void refresh(String url_image,int index,String text){
			// The first bind creates the image and the label; later binds only change the image
			// URL.
			if(image == null){
				image = new UIUrlImage(getContext(), url_image);
				addView(image);
				RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				// Each side gets a margin of 2% of the thumbnail width, for example 3 px for a
				// width of 150.
				image_params.setMargins((int) (thumbWidth*.02), (int)(thumbWidth*.02), (int)(thumbWidth*.02), (int)(thumbWidth*.02));
				image.setLayoutParams(image_params);
				image.setImageScale(ImageView.ScaleType.FIT_CENTER);

				label = new TextView(getContext());
				addView(label);
				// The label is 60% of the thumbnail width and 30% of its height, centred along the
				// bottom edge.
				RelativeLayout.LayoutParams params_label = new RelativeLayout.LayoutParams((int)(thumbWidth*.60), (int)(thumbHeight*.30));
				params_label.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params_label.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				label.setLayoutParams(params_label);
				label.setGravity(Gravity.CENTER);
				label.setBackgroundColor(Color.GRAY);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
			}else{
				image.setImageUrl(url_image);
			}

			label.setText(text);

			currentIndex = index;

		}
	}
}
