/*
 * Shows the tone's processor blocks as one row, or as two rows when they don't fit, and lets the
 * user select a block and drag it to a new position in the chain. reinit builds the blocks and
 * their listeners; onMeasure picks the cell size, spacing and row count; onLayout places or
 * animates the blocks. While a drag is active, dispatchTouchEvent moves the dragged block through
 * blockViews, but only to positions canDrop allows. When the finger lifts at a new index,
 * MoveProcessorAsyncTask sends the move to the EditorBuffer and puts the block back if the move
 * fails. setEditorBuffer must be called before reinit, and blockViews, draggedBlock and the two
 * drag positions are shared by all of these steps.
 */
package com.branera.amplifi.ui.editor.flow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.branera.amplifi.R;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.ui.editor.FootSwitchView;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FlowView extends FrameLayout
{
	private static final String TAG = FlowView.class.getSimpleName(); 
	
	/**
	 * The block drawn as selected. A touch down selects a block before its drag starts, so during
	 * a drag this is the dragged block.
	 */
	protected BlockView selectedBlock = null;
	private OnBlockSelected   onBlockSelected;
	private ProgressBarInterface progressBarInterface;
	/**
	 * blockWidth and blockHeight come from the first block in onMeasure and set the grid cell for
	 * every slot. space is the horizontal gap between slots.
	 */
	private int          blockWidth;
	private int          blockHeight;
	private int          space;
	/**
	 * Set by layout animations while they run. While it is true, dispatchTouchEvent makes no drop
	 * tests, so blocks are not reordered in the middle of an animation.
	 */
	private boolean      animating  = false;
	/**
	 * False while reinit rebuilds the blocks. onMeasure, onLayout and several public methods do
	 * nothing, or return early, while it is false.
	 */
	private boolean      initialized = false;
	private EditorBuffer editorBuffer;

	/**
	 * The order of this list is the on-screen order, left to right and then the second row.
	 * Dragging reorders it, and reinit replaces it with a new list.
	 */
	private List<BlockView> blockViews = new ArrayList<BlockView>();
	/**
	 * Non-null only from a touch down on a draggable block until the next up or other non-move
	 * action. While it is set, onLayout animates blocks and dispatchDraw draws this block at
	 * dragX, dragY.
	 */
	private BlockView draggedBlock;
	private boolean twoRows;
	/**
	 * The previous event's coordinates. dispatchTouchEvent uses them to turn each move into a
	 * delta.
	 */
	private float prevX;
	private float prevY;
	/**
	 * Top-left corner at which the dragged block is drawn. It starts at the block's left and top
	 * and then follows the finger.
	 */
	private float dragX;
	private float dragY;
	/**
	 * Index of the dragged block when the drag started. With newBlockPosition, it is kept by the
	 * move task, whose onPostExecute uses them to put the block back when the move fails.
	 */
	private int lastBlockPosition;
	private int newBlockPosition;
	/**
	 * Taken around the structural changes to blockViews in reinit, startDrag, the drag reorder and
	 * the failed-move revert.
	 */
	private Lock blockViewsLock = new ReentrantLock();
	/**
	 * The most recent move task. It is kept so that reinit can tell it to skip its work.
	 */
	private MoveProcessorAsyncTask moveProcessorAsyncTask;


	public FlowView(Context context)
	{
		super(context);
	}


	public FlowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public FlowView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public List<BlockView> getBlocks()
	{
		return blockViews;
	}


	/**
	 * Requires setEditorBuffer first. Descriptions whose shouldIncludeInUI is false get no block,
	 * so eight descriptions with one excluded give seven blocks.
	 */
	public void reinit(LinkedList<ProcessorViewDescription> toneProcessors, final Map<String, FootSwitchView.FootSwitchSlots> footSwitches)
	{
		if (editorBuffer == null) {
			throw new IllegalStateException("This view requires EditorBuffer to function properly");
		}

		initialized = false;

		// A pending move task holds indices into the old list. After this call its background step
		// will not call the buffer if it has not run yet, and its onPostExecute will not revert
		// anything.
		if (moveProcessorAsyncTask != null) {
			moveProcessorAsyncTask.doNotInvokeActions();
		}
		
		blockViewsLock.lock();
		
		removeAllViews();
		
		// A new list is assigned here, so any list returned earlier by getBlocks is no longer the
		// one this view uses.
		blockViews = new ArrayList<BlockView>();

		// generate BlockViews
		for (ProcessorViewDescription p : toneProcessors)
		{
			// skip some blocks
			if (!p.shouldIncludeInUI())
			{
				continue;
			}

			final BlockView processorBlock = new BlockView(getContext());
			processorBlock.initializeWithProcessor(p);
			blockViews.add(processorBlock);
		}

		// add Blockviews into FlowView
		for (int i = 0; i < blockViews.size(); i++)
		{
			addView(blockViews.get(i));
			final BlockView finalBlock = blockViews.get(i);
			blockViews.get(i).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setSelectedBlock(finalBlock);
					invalidate();
                }
			});

			// On ACTION_DOWN the block is selected first; the drag starts only if its type allows
			// dragging. dragX and dragY start at the block's current position.
			blockViews.get(i).setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						setSelectedBlock(finalBlock);
						if (canDragBlockView(finalBlock))
						{
							startDrag(finalBlock);
							dragX = finalBlock.getLeft();
							dragY = finalBlock.getTop();
						}
					}
					// Returning false leaves the event to the block's own handling, so a tap still
					// reaches the click listener.
					return false;
				}

			});
		}
		
		blockViewsLock.unlock();
		
		initialized = true;
		
		// Foot-switch slots are assigned from the map only after the blocks exist. The second flag
		// is the result of comparing the connected device model.
		renameBadges(footSwitches, editorBuffer.isFootPedalConnected(), 
			editorBuffer.getConnectedLine6Device().getModel() == ConnectedLine6Device.Model.FIREHAWK_1500);
		
		onVariaxConnected(editorBuffer.isVariaxConnected());
		
		invalidate();
	}


	public void setEditorBuffer(EditorBuffer editorBuffer)
	{
		this.editorBuffer = editorBuffer;
	}


	private boolean canDragBlockView(final BlockView finalBlock)
	{
		return finalBlock.getType().canDrag();
	}


	/**
	 * Records the start index, which the up event compares with, and marks each block's drop side
	 * for the new drag.
	 */
	protected void startDrag(BlockView blockView)
	{
		draggedBlock = blockView;
		
		blockViewsLock.lock();
		
		lastBlockPosition = blockViews.indexOf(draggedBlock);
		
		genDropSpots();
		
		blockViewsLock.unlock();
		
		invalidate();
	}


	/**
	 * Runs at the parent, so it still sees moves after the finger leaves the dragged block. Each
	 * move adds the finger delta to dragX and dragY; for example, prevX 100 and getX 112 give
	 * dragX += 12. The first allowed block whose bounds hold the dragged block's center takes the
	 * dragged block's place, and the next layout animates the change.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (draggedBlock != null)
		{
			if (ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				dragX += ev.getX() - prevX;
				dragY += ev.getY() - prevY;
				
				// Stops ancestors such as scroll containers from taking over the gesture while a
				// block is dragged.
				requestDisallowInterceptTouchEvent(true);
				
				Rect rect = new Rect();
				for (int i = 0; i < blockViews.size(); i++)
				{
					// Skips the selected block, which is the dragged one, and any index that
					// canDrop rejects.
					if (!animating && blockViews.get(i) != selectedBlock && canDrop(i))
					{
						rect.left = blockViews.get(i).getLeft();
						rect.top = blockViews.get(i).getTop();
						rect.right = blockViews.get(i).getLeft() + blockViews.get(i).getMeasuredWidth();
						rect.bottom = blockViews.get(i).getTop() + blockViews.get(i).getMeasuredHeight();
						// The hit point is the dragged block's center. For example, dragX 40 with
						// width 60 gives x = 70.
						if (rect.contains((int)(dragX + draggedBlock.getMeasuredWidth() / 2), (int)(dragY + draggedBlock.getMeasuredHeight() / 2)))
						{
							blockViewsLock.lock();
							
							// Remove then insert. Dragging B to i = 3 in [A,B,C,D] gives
							// [A,C,D,B].
							blockViews.remove(draggedBlock);
							blockViews.add(i, draggedBlock);
							selectedBlock = draggedBlock;
							
							blockViewsLock.unlock();
							
							requestLayout();
							
							// At most one reorder is made per move event.
							break;
						}
					}
				}
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				// If the block ends where it started, for example after being dragged away and
				// back, no move is sent to the device.
				newBlockPosition = blockViews.indexOf(draggedBlock);
				if (newBlockPosition != lastBlockPosition)
				{
					moveProcessor(newBlockPosition);
				}
				
				finishReorderAction();
			}
			else
			{
				// Any other action ends the drag without a device move and leaves blockViews in
				// its current order.
				finishReorderAction();
				// if we lost focus by this or any other means - we just show the block again.
			}
		}

		// Stored after the handling, so the next move's delta is measured from this event.
		prevX = ev.getX();
		prevY = ev.getY();

		return super.dispatchTouchEvent(ev);
	}


	/**
	 * newBlockPos must be a valid index. The moved block at that index is the source, and the id
	 * of the block that now follows it is the destination. For example, newBlockPos 0 in [B,A,C]
	 * moves B with destination A. For the last index no block follows, and the empty string is
	 * passed as is.
	 */
	public void moveProcessor(int newBlockPos)
	{
		if (progressBarInterface != null) {
			progressBarInterface.showProgressBar();	
		}
		
		ProcessorViewDescription srcProcessor = blockViews.get(newBlockPos).getProcessorViewDescription();		
		String srcProcessorId = srcProcessor.getProcessorNameId();
		
		String dstProcessorId = 
			(newBlockPos + 1 >= blockViews.size() 
				? "" : blockViews.get(newBlockPos + 1).getProcessorNameId());
		
		Log.d(TAG, String.format("Changing processor %s with %s", srcProcessor, dstProcessorId));
		// The task's field initializers read lastBlockPosition and newBlockPosition here, so the
		// task keeps this drag's pair even if another drag starts later.
		moveProcessorAsyncTask = new MoveProcessorAsyncTask(srcProcessorId, dstProcessorId);
		moveProcessorAsyncTask.execute();
	}


	/**
	 * Decides whether index i is a legal target for the dragged block, by its type; types not
	 * named here can never drop. VOLUME may go where WAH is at i with GATE just before it, or onto
	 * EQ at i when VOLUME is currently before it. SIMPLE_LOOPER may go to the last index, or onto
	 * GATE while the looper is last. For example, in [GATE, WAH, VOLUME] dragging VOLUME, i = 1
	 * passes because GATE is at 0 and WAH is at 1. indexOf gives -1 for a missing type.
	 */
	private boolean canDrop(int i)
	{
		// REVERB and REVERB_HD may go to the second-to-last index when the looper is last, to the
		// last index when the looper is before it or absent, or onto an amp at i from after it.
		// The STOMP, DELAY, MOD, SYNTH and FX_LOOP group may go onto any fx1 to fx4 slot, or onto
		// an amp from after it when a reverb follows i. They may also go onto a reverb from after
		// it, onto VOLUME from before it, or onto EQ from before it when VOLUME precedes i.
		return draggedBlock.getType() == ProcessorType.VOLUME && (indexOf(ProcessorType.GATE) == i - 1 && indexOf(ProcessorType.WAH) == i || indexOf(ProcessorType.EQ) == i && blockViews.indexOf(draggedBlock) < i) || (draggedBlock.getType() == ProcessorType.REVERB || draggedBlock.getType() == ProcessorType.REVERB_HD) && (i == blockViews.size() - 2 && indexOf(ProcessorType.SIMPLE_LOOPER) == blockViews.size() - 1 || i == (blockViews.size() - 1) && indexOf(ProcessorType.SIMPLE_LOOPER) < i || (indexOf(ProcessorType.AMP) == i || indexOf(ProcessorType.AMP_HD) == i) && (blockViews.indexOf(draggedBlock) > i)) || (draggedBlock.getType() == ProcessorType.STOMP || draggedBlock.getType() == ProcessorType.STOMP_HD || draggedBlock.getType() == ProcessorType.DELAY || draggedBlock.getType() == ProcessorType.DELAY_HD || draggedBlock.getType() == ProcessorType.MOD || draggedBlock.getType() == ProcessorType.SYNTH || draggedBlock.getType() == ProcessorType.SYNTH_HD || draggedBlock.getType() == ProcessorType.FX_LOOP) && 
				(indexOf("fx1") == i 
				   || indexOf("fx2") == i 
				   || indexOf("fx3") == i 
				   || indexOf("fx4") == i 
				   || (indexOf(ProcessorType.AMP) == i || indexOf(ProcessorType.AMP_HD) == i) && blockViews.indexOf(draggedBlock) > i && (indexOf(ProcessorType.REVERB) > i || indexOf(ProcessorType.REVERB_HD) > i) || (indexOf(ProcessorType.REVERB) == i || indexOf(ProcessorType.REVERB_HD) == i) && blockViews.indexOf(draggedBlock) > i || indexOf(ProcessorType.VOLUME) == i && blockViews.indexOf(draggedBlock) < i || indexOf(ProcessorType.EQ) == i && indexOf(ProcessorType.VOLUME) < i && blockViews.indexOf(draggedBlock) < i) || draggedBlock.getType() == ProcessorType.SIMPLE_LOOPER && (i == blockViews.size() - 1 || indexOf(ProcessorType.GATE) == i && blockViews.indexOf(draggedBlock) == blockViews.size() - 1);
	}


	/**
	 * Index of the first block of this type, or -1 when there is none. Null entries are skipped.
	 */
	private int indexOf(ProcessorType type)
	{
		for (int i = 0; i < blockViews.size(); i++)
		{
			BlockView blockView = blockViews.get(i); 
			if (blockView != null && blockView.getType() == type)
			{
				return i;
			}
		}
		return -1;
	}
	
	
	
	/**
	 * Index of the first block whose id equals the given one, or -1 when there is none.
	 */
	private int indexOf(String processorNameId)
	{
		for (int i = 0; i < blockViews.size(); i++)
		{
			BlockView blockView = blockViews.get(i); 
			if (blockView != null && blockView.getProcessorNameId().equals(processorNameId))
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * b must not be null, because it is marked selected at the end. The previous block is
	 * deselected first.
	 */
	public void setSelectedBlock(BlockView b, boolean fromUser)
	{
		if (selectedBlock != null)
		{
			selectedBlock.setSelected(false);
		}

		// The listener is called only when the block changes, a listener is set and fromUser is
		// true. Selecting the same block again never notifies it.
		if (selectedBlock != b && onBlockSelected != null)
		{
			selectedBlock = b;
			
			if (fromUser) {
				onBlockSelected.onBlockSelected(b);	
			}
			
		}
		else
		{
			selectedBlock = b;
		}

		b.setSelected(true);
		invalidate();
	}
	

	/**
	 * Each block is measured unconstrained, and the first block's size becomes the cell. For
	 * example, width 1000 with no padding and ten blocks of width 80 gives space = (1000-800)/11 =
	 * 18, so one row. Twelve blocks give (1000-960)/13 = 3, which is below 5, so two rows.
	 */
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (!initialized || blockViews == null || blockViews.size() <= 0) {
			return;
		}
		
		List<BlockView> blockViewsCopy = new ArrayList<BlockView>(blockViews);
		
		if (blockViewsCopy.size() > 0)
		{
			for (int i = 0; i < blockViewsCopy.size(); i++) {
				if (blockViewsCopy.get(i) == null) {
					String errorMsg = String.format("FlowView onMeasure: BlockView number %d is null!", i);
					Crashlytics.log(errorMsg);
				}
				blockViewsCopy.get(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
	
			blockWidth = blockViewsCopy.get(0).getMeasuredWidth();
			blockHeight = blockViewsCopy.get(0).getMeasuredHeight();
	
			// determine spacing
			space = (int) ((float) (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - blockViewsCopy.size() * blockWidth) / (blockViewsCopy.size() + 1));
			twoRows = space < 5;
			if (twoRows)
			{
				// The top row takes the larger half: seven blocks give four on top and three
				// below. In the twelve-block example, space becomes (1000-480)/7 = 74.
				int topRowCount = (int)Math.ceil(blockViewsCopy.size() / 2f);
				space = (int) ((float) (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - blockWidth * topRowCount) / (topRowCount + 1));
			}
	
			// The height holds one row, or two rows plus the flow_rows_space dimension, plus the
			// vertical padding.
			setMeasuredDimension(getMeasuredWidth(), (int) ((twoRows ? blockHeight * 2 + getContext().getResources().getDimension(R.dimen.flow_rows_space) : blockHeight) + getPaddingTop() + getPaddingBottom()));
		}
	}


	/**
	 * Before initialization this falls back to FrameLayout's own layout. Drop markers are
	 * refreshed on every pass.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (!initialized) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		
		genDropSpots();
		
		if (twoRows)
		{
			int pl = getPaddingLeft();
			int pr = getPaddingRight();
			int pt = getPaddingTop();
			int pb = getPaddingBottom();
			// Setting a background resource can replace the padding with the drawable's own
			// padding, so the saved values are applied again.
			setBackgroundResource(R.drawable.editor_lineup);
			setPadding(pl, pt, pr, pb);
			// The first pivot blocks go in the top row and the rest go in the bottom row.
			final int pivot = (int)Math.ceil(blockViews.size() / 2f);

			for (int i = 0; i < pivot; i++)
			{
				final LayoutParams params = new LayoutParams(blockViews.get(i).getMeasuredWidth(), blockViews.get(i).getMeasuredHeight());
				// Centers a block whose width differs from the cell on its slot. With space 18,
				// cell 80, i = 2 and width 100, this gives 18 + 196 - 10 = 204.
				params.leftMargin = space + (blockWidth + space) * i - (blockViews.get(i).getMeasuredWidth() - blockWidth) / 2;
				params.topMargin = 0;
				
				// With no drag active, the block is placed directly and any leftover animation is
				// cleared.
				if (draggedBlock == null)
				{
					animating = false;
					blockViews.get(i).setAnimation(null);
					blockViews.get(i).setLayoutParams(params);
					blockViews.get(i).layout(params.leftMargin + getPaddingLeft(), params.topMargin + getPaddingTop(), params.leftMargin + getPaddingLeft() + params.width, params.topMargin + getPaddingTop() + params.height);
				}
				else
				{
					TranslateAnimation animation;
					// Moves from the current position to the target, so a block at left 120 going
					// to 204 shifts by 84.
					animation = new TranslateAnimation(0, -blockViews.get(i).getLeft() + params.leftMargin + getPaddingLeft(), 0, -blockViews.get(i).getTop() + params.topMargin + getPaddingTop());
					animation.setFillEnabled(true);
					animation.setFillBefore(true);
					// Fill-after keeps the block drawn at the target until onAnimationEnd performs
					// the real layout.
					animation.setFillAfter(true);
					animation.setDuration(100);
					final int finalI = i;
					blockViews.get(i).startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							animating = true;
						}
						
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
						
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							blockViews.get(finalI).setLayoutParams(params);
							blockViews.get(finalI).layout(params.leftMargin + getPaddingLeft(), params.topMargin + getPaddingTop(), params.leftMargin + getPaddingLeft() + params.width, params.topMargin + getPaddingTop() + params.height);
							animating = false;
						}

					});
				}
			}

			for (int i = pivot; i < blockViews.size(); i++)
			{
				final LayoutParams params = new LayoutParams(blockViews.get(i).getMeasuredWidth(), blockViews.get(i).getMeasuredHeight());
				params.leftMargin = space + (i - pivot) * (blockWidth + space) - (blockViews.get(i).getMeasuredWidth() - blockWidth) / 2;
				// Bottom-row blocks sit against the bottom padding. This margin already counts
				// from the top edge, so paddingTop is not added when laying them out.
				params.topMargin = getMeasuredHeight() - getPaddingBottom() - params.height;
				
				if (draggedBlock == null)
				{
					animating = false;
					blockViews.get(i).setAnimation(null);
					blockViews.get(i).setLayoutParams(params);
					blockViews.get(i).layout(params.leftMargin + getPaddingLeft(), params.topMargin, params.leftMargin + getPaddingLeft() + params.width, params.topMargin + params.height);
				}
				else
				{
					TranslateAnimation animation;
					animation = new TranslateAnimation(0, -blockViews.get(i).getLeft() + params.leftMargin + getPaddingLeft(), 0, -blockViews.get(i).getTop() + params.topMargin);
					animation.setFillEnabled(true);
					animation.setFillBefore(true);
					animation.setFillAfter(true);
					animation.setDuration(100);
					final int finalI = i;
					blockViews.get(i).startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							animating = true;
						}
						
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
						
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							blockViews.get(finalI).setLayoutParams(params);
							blockViews.get(finalI).layout(params.leftMargin + getPaddingLeft(), params.topMargin, params.leftMargin + getPaddingLeft() + params.width, params.topMargin + params.height);
							animating = false;
						}
					});
				}
			}
		}
		else
		{
			int pl = getPaddingLeft();
			int pr = getPaddingRight();
			int pt = getPaddingTop();
			int pb = getPaddingBottom();
			// The single-row layout uses its own background and the same slot formula as the top
			// row.
			setBackgroundResource(R.drawable.editor_lineup_onerow);
			setPadding(pl, pt, pr, pb);
			for (int i = 0; i < blockViews.size(); i++)
			{
				final LayoutParams params = new LayoutParams(blockViews.get(i).getMeasuredWidth(), blockViews.get(i).getMeasuredHeight());
				params.leftMargin = space + (blockWidth + space) * i - (blockViews.get(i).getMeasuredWidth() - blockWidth) / 2;
				params.topMargin = 0;
				
				if (draggedBlock == null)
				{
					animating = false;
					blockViews.get(i).setAnimation(null);
					blockViews.get(i).setLayoutParams(params);
					blockViews.get(i).layout(params.leftMargin + getPaddingLeft(), params.topMargin + getPaddingTop(), params.leftMargin + getPaddingLeft() + params.width, params.topMargin + getPaddingTop() + params.height);
				}
				else
				{
					TranslateAnimation animation;
					animation = new TranslateAnimation(0, -blockViews.get(i).getLeft() + params.leftMargin + getPaddingLeft(), 0, -blockViews.get(i).getTop() + params.topMargin + getPaddingTop());
					animation.setFillEnabled(true);
					animation.setFillBefore(true);
					animation.setFillAfter(true);
					animation.setDuration(100);
					final int finalI = i;
					blockViews.get(i).startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							animating = true;
						}
						
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
						
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							blockViews.get(finalI).setLayoutParams(params);
							blockViews.get(finalI).layout(params.leftMargin + getPaddingLeft(), params.topMargin + getPaddingTop(), params.leftMargin + getPaddingLeft() + params.width, params.topMargin + getPaddingTop() + params.height);
							animating = false;
						}
					});
				}
			}
		}
	}


	/**
	 * Sets each block's dropSide to -1 or +1 for an allowed target before or after the dragged
	 * block, and to 0 otherwise or when no drag is active. For example, with the dragged block at
	 * 4 and a target at 2, signum(-2) = -1. Null entries are skipped.
	 */
	private void genDropSpots()
	{
		if (blockViews != null)
		{
			for (int i = 0; i < blockViews.size(); i++)
			{
				BlockView blockView = blockViews.get(i);
				if (blockView == null) {
					continue;
				}
				
				int dropSide;
				if (draggedBlock != null)
				{	
					if (canDrop(i))
					{
						dropSide = (int) Math.signum(i - blockViews.indexOf(draggedBlock));
					}
					else
					{
						dropSide = 0;
					}
				}
				else
				{
					dropSide = 0;
				}
				blockView.dropSide = dropSide;
			}
		}
	}


	public void setOnBlockSelected(OnBlockSelected onBlockSelected)
	{
		this.onBlockSelected = onBlockSelected;
	}


	/**
	 * Does nothing before reinit has finished. Otherwise it refreshes every badge with the new
	 * pedal state and the current device-model check.
	 */
	public void setFootPedalConnected(boolean connected) 
	{
		if (!initialized || blockViews == null) {
			return;
		}
		
		for (BlockView blockView : blockViews) {
			blockView.refreshFootSwitchBadge(
				connected, editorBuffer.getConnectedLine6Device().getModel() == ConnectedLine6Device.Model.FIREHAWK_1500);
		}
	}


	
	public void setProgressBarInterface(ProgressBarInterface progressBarInterface)
	{
		this.progressBarInterface = progressBarInterface;		
	}


	public BlockView getSelectedBlock() 
	{
		return selectedBlock;
	}


	
	/**
	 * Treats the selection as a user action, so the listener is notified.
	 */
	private void setSelectedBlock(BlockView b) 
	{
		setSelectedBlock(b, true);
	}


	/*
	 * We override this to draw the view we're dragging above all others (for overlapping).
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// In the normal child pass the dragged block is drawn disabled and unselected in its slot.
		// It is then drawn again, with its real enabled state and selected, at dragX and dragY.
		boolean tempEnabled = false;

		if (draggedBlock != null)
		{
			tempEnabled = draggedBlock.isEnabled();
			draggedBlock.setEnabled(false);
			draggedBlock.setSelected(false);
		}
		super.dispatchDraw(canvas);
		if (draggedBlock != null)
		{
			canvas.save();
			// View.draw draws at the block's own origin, so this translation places the overlay
			// copy at the drag point.
			canvas.translate(dragX, dragY);
			draggedBlock.setEnabled(tempEnabled);
			draggedBlock.setSelected(true);
			draggedBlock.draw(canvas);
			canvas.restore();
		}
	}


	/**
	 * Linear search that returns the first match. It returns null before initialization or when no
	 * block has that id.
	 */
	public BlockView getBlockByProcessorId(String processorNameId)
	{
		if (!initialized || blockViews == null) {
			return null;
		}
		
		for (BlockView blockView : blockViews) {
			if (blockView.getProcessorNameId().equals(processorNameId)) {
				return blockView;
			}
		}

		return null;
	}


	/**
	 * Called with the block a user picked, through setSelectedBlock.
	 */
	public interface OnBlockSelected
	{
		void onBlockSelected(BlockView b);
	}
	

	/**
	 * Swaps the type of the existing block, using the buffer's current pedal and device-model
	 * flags. An unknown id does nothing.
	 */
	public void reinitializeBlockType(String processorNameId, ProcessorType newType)
	{
		BlockView blockView = getBlockByProcessorId(processorNameId);
		if (blockView != null) 
		{
			blockView.reinitialize(newType,	editorBuffer.isFootPedalConnected(), 
				editorBuffer.getConnectedLine6Device().getModel() == ConnectedLine6Device.Model.FIREHAWK_1500);
			invalidate();
		}
	}


	/**
	 * Changes only the block's enabled look. An unknown id does nothing.
	 */
	public void updateEnableStatus(String processorNameId, boolean enabled) 
	{
		BlockView blockView = getBlockByProcessorId(processorNameId);
		if (blockView != null) 
		{
			blockView.setEnabled(enabled);
			invalidate();
		}
	}


	/**
	 * The buffer call runs in doInBackground, off the UI thread, and onPostExecute runs on the UI
	 * thread. The positions are captured by the field initializers when the task is built.
	 */
	class MoveProcessorAsyncTask extends AsyncTask<Void, Void, Boolean> 
	{
		private String srcProcessorNameId;
		private String dstProcessorNameId;
		/**
		 * Cleared by doNotInvokeActions and checked in both steps. The progress bar is hidden
		 * either way.
		 */
		private boolean shouldHappen = true;
		private final int lastPosition = lastBlockPosition;
		private final int newPosition = newBlockPosition;
		
		
		MoveProcessorAsyncTask(String srcProcessorNameId, String dstProcessorNameId) 
		{
			this.srcProcessorNameId = srcProcessorNameId;
			this.dstProcessorNameId = dstProcessorNameId;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = false;
			if (shouldHappen) {
				success = FlowView.this.editorBuffer.moveProcessor(srcProcessorNameId, dstProcessorNameId);
			}
			return success;
		}


		public void doNotInvokeActions()
		{
			shouldHappen = false;
		}
		
		
		/**
		 * On failure the block goes back to where it was. For example, last 1 and new 3 turn
		 * [A,C,D,B] back into [A,B,C,D].
		 */
		@Override
		protected void onPostExecute(Boolean successful)
		{
			if (shouldHappen) 
			{
				if (!successful) 
				{
					blockViewsLock.lock();
					// the drag has already finished here, so put back the block that was moved
					BlockView movedBlock = blockViews.remove(newPosition);
					blockViews.add(lastPosition, movedBlock);
					blockViewsLock.unlock();
					requestLayout();
				}
			}
			
			if (progressBarInterface != null) {
				progressBarInterface.hideProgressBar();	
			}
				
		}
	}
	
	
	/**
	 * Renames only blocks whose id is fx1 to fx4, and only to a destination that is itself one of
	 * those four. Each block reads its own original name before it is renamed, so a swap of fx1
	 * and fx2 completes in one pass. The else-if chain renames each block at most once.
	 */
	public void renameFxes(FxReorderedEvent fxReorderedEvent)
	{
		if (!initialized || blockViews == null) {
			return;
		}
		
		for (BlockView blockView : blockViews) {
			final ProcessorViewDescription processorViewDescription = blockView.getProcessorViewDescription();
			
			String origName = processorViewDescription.getProcessorNameId();
			
			if (origName.equals("fx1") && isAcceptableFXRenameName(fxReorderedEvent.getFx1Dest())) {
				processorViewDescription.setProcessorNameId(fxReorderedEvent.getFx1Dest());
			}
			else if (origName.equals("fx2") && isAcceptableFXRenameName(fxReorderedEvent.getFx2Dest())) {
				processorViewDescription.setProcessorNameId(fxReorderedEvent.getFx2Dest());
			}
			else if (origName.equals("fx3") && isAcceptableFXRenameName(fxReorderedEvent.getFx3Dest())) {
				processorViewDescription.setProcessorNameId(fxReorderedEvent.getFx3Dest());
			}
			else if (origName.equals("fx4") && isAcceptableFXRenameName(fxReorderedEvent.getFx4Dest())) {
				processorViewDescription.setProcessorNameId(fxReorderedEvent.getFx4Dest());
			} 
		}
	}


	
	/**
	 * Accepts only the four exact slot ids. null is rejected.
	 */
	public boolean isAcceptableFXRenameName(String destinationFX)
	{
		return destinationFX != null && (destinationFX.equals("fx1") 
			|| destinationFX.equals("fx2") 
			|| destinationFX.equals("fx3") 
			|| destinationFX.equals("fx4"));
	}

	
	
	/**
	 * Enables or disables the block with the fixed id looked up here. Nothing happens if no such
	 * block exists.
	 */
	public void onVariaxConnected(boolean variaxConnected) 
	{
		BlockView blockView = getBlockByProcessorId("variax");
		if (blockView != null) 
		{
			blockView.setEnabled(variaxConnected);	
		}
	}

	
	
	/**
	 * Clearing draggedBlock makes the next layout place blocks without animation and stops the
	 * overlay drawing. Layout is requested only when a block is selected.
	 */
	public void finishReorderAction() {
		draggedBlock = null;
		if (selectedBlock != null) 
		{
			selectedBlock.setVisibility(View.VISIBLE);
			selectedBlock.invalidate();
			requestLayout();
			invalidate();
		}
	}
	
	
	
	/**
	 * Each block gets the slot the map returns for its id, which is null for a missing key in the
	 * standard maps. All badges are then refreshed.
	 */
	private void renameBadges(Map<String, FootSwitchView.FootSwitchSlots> footSwitches, boolean isFootPedalConnected, 
		boolean isFirebird) {
		
		for (BlockView blockView : blockViews) 
		{
			String processorNameId = blockView.getProcessorNameId();
			FootSwitchView.FootSwitchSlots footSwitchSlot = footSwitches.get(processorNameId);
			blockView.getProcessorViewDescription().assignFootSwitchSlot(footSwitchSlot);
		}
		
		refreshBadges(isFootPedalConnected, isFirebird);
	}
	
	
	
	/**
	 * Clears this group's slot from every block that holds it and then gives it to the block with
	 * newGroupId. As a result, at most one shown block holds the slot. For example, moving a slot
	 * from fx1 to fx3 clears fx1 and assigns fx3.
	 */
	public void updateFootSwitchBadge(String fsGroupSymbolicId, String newGroupId) 
	{
		FootSwitchView.FootSwitchSlots slotForFSGroup = FootSwitchView.FootSwitchSlots.findSlotForFSGroup(fsGroupSymbolicId);
		
		for (BlockView blockView : blockViews) 
		{
			ProcessorViewDescription viewDescr = blockView.getProcessorViewDescription();
			if (viewDescr != null && viewDescr.getSlotForFSGroup() == slotForFSGroup) {
				viewDescr.assignFootSwitchSlot(null);
			}
		}
		
		BlockView blockView = getBlockByProcessorId(newGroupId);
		if (blockView != null) {
			blockView.getProcessorViewDescription().assignFootSwitchSlot(slotForFSGroup);
		}
		
		boolean isFootPedalConnected = editorBuffer.isFootPedalConnected();
		refreshBadges(isFootPedalConnected, editorBuffer.getConnectedLine6Device().getModel() == ConnectedLine6Device.Model.FIREHAWK_1500);
	}
	
	

	/**
	 * Redraws every block's badge with the given pedal and device-model flags.
	 */
	private void refreshBadges(boolean isFootPedalConnected, boolean isFirebird) 
	{
		for (BlockView blockView : blockViews) 
		{
			blockView.refreshFootSwitchBadge(isFootPedalConnected, isFirebird);
		}	
	}
	
	
	
	/**
	 * showProgressBar is called when a move starts. hideProgressBar is called when its task
	 * finishes, whatever the result.
	 */
	public interface ProgressBarInterface 
	{
		void showProgressBar();
		
		void hideProgressBar();
	}
}
