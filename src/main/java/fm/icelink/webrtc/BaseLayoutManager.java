/*
 * Computes screen rectangles for a local video preview and any number of remote videos, while
 * subclasses own the actual video controls. getLayout clamps the size and takes a full-screen
 * preview path when there are no remotes; otherwise it picks a Float, Block or Inline arrangement
 * from the inherited preview mode. All three build remote cells with a best-fit grid search that
 * centers leftover space and partial rows. The finished frames are then mirrored in place to the
 * configured origin and passed to the onLayout handler. Exceptions from that handler go to the
 * combined unhandled-exception handlers, and are rethrown asynchronously unless one of them marks
 * the exception handled.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.IntegerHolder;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;

import java.util.ArrayList;

public abstract class BaseLayoutManager extends LayoutPreset
{
	public abstract void addRemoteVideoControl(String connectionId, Object videoControl) throws Exception;

	public BaseLayoutManager()
	{
		this(null);
	}

	/**
	 * A null preset falls back to the Facetime preset. The origin is set after copying, so a new
	 * manager always starts at TopLeft whatever the preset holds.
	 */
	public BaseLayoutManager(LayoutPreset preset)
	{
		if (preset == null)
		{
			preset = LayoutPreset.getFacetime();
		}

		preset.copyTo(this);

		this.setLayoutOrigin(LayoutOrigin.TopLeft);
	}

	/**
	 * Tries every column count from remoteCount down to 1, uses ceil(remoteCount / columns) rows,
	 * and scores each grid by its smaller cell side. Only a strictly larger score replaces the
	 * best, so on a tie the grid with more columns wins. Example for 640x480 and 3 remotes: 3x1
	 * scores 213.3, 2x2 scores 240, and 1x3 scores 160, so the result is a 2x2 grid with 320x240
	 * cells. With remoteCount 0 the loop never runs and the result is one full-size cell.
	 */
	private static LayoutTable calculateBestFitTable(int width, int height, int remoteCount)
	{
		// pick table that gives biggest cell size

		double cellSize = 0;
		double bestColumnCount = 1;
		double bestRowCount = 1;
		for (double columnCount = remoteCount; columnCount >= 1; --columnCount)
		{
			double rowCount = fm.Math.ceiling((double)remoteCount / columnCount);

			double cellWidth = (double)width / columnCount;
			double cellHeight = (double)height / rowCount;
			double newCellSize = cellWidth < cellHeight ? cellWidth : cellHeight;
			if (newCellSize > cellSize)
			{
				cellSize = newCellSize;
				bestColumnCount = columnCount;
				bestRowCount = rowCount;
			}
		}	

		// Cell sizes are truncated to int, so any remainder pixels stay unassigned;
		// calculateOptimalFrames later centers the grid inside them.
		int outputCellWidth = (int)((double)width / bestColumnCount);
		int outputCellHeight = (int)((double)height / bestRowCount);

		return new LayoutTable(
			bestColumnCount,
			bestRowCount,
			outputCellWidth,
			outputCellHeight);
	}

	/**
	 * Example with 640x480, 3 remotes and margin 10: the table is fitted to 630x470 and comes out
	 * 2x2 with 315x235 cells. leftOverY is 5, so the first row starts at y 15. The frames are
	 * (10,10,305,225) and (325,10,305,225), and the single last-row cell is centered at
	 * (167,245,305,225).
	 */
	private static LayoutFrame[] calculateOptimalFrames(
		int width,
		int height,
		int remoteCount,
		int cellMargin,
		int x,
		int y)
	{
		ArrayList<LayoutFrame> frames = new ArrayList<LayoutFrame>();

		// Subtracting the margin once before fitting leaves room for half a margin around the
		// outside of the whole grid.
		LayoutTable table = calculateTable(width - cellMargin, height - cellMargin, remoteCount);
		double columnCount = table.getColumnCount();
		double rowCount = table.getRowCount();
		int cellWidth = table.getCellWidth();
		int cellHeight = table.getCellHeight();

		int index = 0;

		// Splits the vertical space not filled by whole rows evenly above and below, so the grid
		// is vertically centered.
		int leftOverY = (int)((height - (rowCount * cellHeight)) / 2D);
		y = y + cellMargin + leftOverY;

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			double thisRowColumnCount = columnCount;
			// The last row holds only the cells still unassigned, and its own leftOverX centers
			// those cells horizontally.
			if (rowIndex == rowCount - 1)
			{
				thisRowColumnCount = remoteCount - index;
			}

			int leftOverX = (int)((width - (thisRowColumnCount * cellWidth)) / 2D);
			int cellX = x + cellMargin + leftOverX;

			for (int columnIndex = 0; columnIndex < thisRowColumnCount; columnIndex++)
			{
				// Each cell is moved back by half a margin and shrunk by a full margin, leaving
				// half a margin on every side between neighboring frames.
				frames.add(new LayoutFrame(
					cellX - (cellMargin / 2),
					y - (cellMargin / 2),
					cellWidth - cellMargin,
					cellHeight - cellMargin));

				cellX += cellWidth;
				index++;
			}

			y += cellHeight;
		}

		return frames.toArray(new LayoutFrame[0]);
	}

	/**
	 * Preview width and height are the given fraction of the output size and are returned through
	 * the holders at full size. The frame itself loses previewPadding in any dimension where it is
	 * placed against an edge. Example: 640x480, size 0.25, BottomRight and padding 10 give holders
	 * 160 and 120 and the frame (480,360,150,110), leaving a 10-pixel gap to the right and bottom
	 * edges.
	 */
	private static LayoutFrame calculatePreviewFrame(
		int width,
		int height,
		double previewSize,
		LayoutAlignment previewAlignment,
		int previewPadding,
		IntegerHolder previewWidth,
		IntegerHolder previewHeight)
	{
		previewWidth.setValue((int)((double)width * previewSize));
		previewHeight.setValue((int)((double)height * previewSize));

		int previewX = 0;
		int previewFrameWidth = 0;

		LayoutAlignment horizontalAlignment = previewAlignment;
		// Top, Center and Bottom center the preview horizontally at full width. Right-side
		// alignments sit flush right, minus the padding. Every other value, including the Left
		// family and NotSet, goes to the left edge.
		if (horizontalAlignment == LayoutAlignment.Top || horizontalAlignment == LayoutAlignment.Center || horizontalAlignment == LayoutAlignment.Bottom)
		{
			previewX = (width - previewWidth.getValue()) / 2;
			previewFrameWidth = previewWidth.getValue();
		}
		else if (horizontalAlignment == LayoutAlignment.TopRight || horizontalAlignment == LayoutAlignment.Right || horizontalAlignment == LayoutAlignment.BottomRight)
		{
			previewX = width - previewWidth.getValue();
			previewFrameWidth = previewWidth.getValue() - previewPadding;
		}
		else
		{
			// default to left
			previewX = previewPadding;
			previewFrameWidth = previewWidth.getValue() - previewPadding;
		}

		int previewY = 0;
		int previewFrameHeight = 0;

		LayoutAlignment verticalAlignment = previewAlignment;
		// Mirrors the horizontal rules. Left, Center and Right center vertically. Bottom
		// alignments sit flush at the bottom, and every other value is placed at the top.
		if (verticalAlignment == LayoutAlignment.Left || verticalAlignment == LayoutAlignment.Center || verticalAlignment == LayoutAlignment.Right)
		{
			previewY = (height - previewHeight.getValue()) / 2;
			previewFrameHeight = previewHeight.getValue();
		}
		else if (verticalAlignment == LayoutAlignment.BottomLeft || verticalAlignment == LayoutAlignment.Bottom || verticalAlignment == LayoutAlignment.BottomRight)
		{
			previewY = height - previewHeight.getValue();
			previewFrameHeight = previewHeight.getValue() - previewPadding;
		}
		else
		{
			// default to top
			previewY = previewPadding;
			previewFrameHeight = previewHeight.getValue() - previewPadding;
		}

		return new LayoutFrame(previewX, previewY, previewFrameWidth, previewFrameHeight);
	}	

	private static LayoutTable calculateTable(int width, int height, int remoteCount)
	{
		return calculateBestFitTable(width, height, remoteCount);
	}	

	/**
	 * Block mode puts the preview in a band and fits the remote grid into the height left over, so
	 * the two never overlap. A preview size of 0 defaults to a quarter, and NotSet defaults to
	 * Bottom.
	 */
	private static Layout getBlockLayout(int width, int height, int remoteCount, double previewSize, LayoutAlignment previewAlignment, int previewPadding, int cellMargin)
	{
		if (previewSize == 0)
		{
			previewSize = 0.25;
		}

		if (previewAlignment == LayoutAlignment.NotSet)
		{
			previewAlignment = LayoutAlignment.Bottom;
		}

		// Block mode only supports a top or bottom band, so the middle-row alignments are moved to
		// their bottom counterparts.
		if (previewAlignment == LayoutAlignment.Left)
		{
			previewAlignment = LayoutAlignment.BottomLeft;
		}
		else if (previewAlignment == LayoutAlignment.Center)
		{
			previewAlignment = LayoutAlignment.Bottom;
		}
		else if (previewAlignment == LayoutAlignment.Right)
		{
			previewAlignment = LayoutAlignment.BottomRight;
		}

		int previewWidth = 0;
		int previewHeight = 0;
		IntegerHolder previewWidthHolder = new IntegerHolder(previewWidth);
		IntegerHolder previewHeightHolder = new IntegerHolder(previewHeight);
		LayoutFrame previewFrame = calculatePreviewFrame(width, height, previewSize, previewAlignment, previewPadding, previewWidthHolder, previewHeightHolder);
		previewWidth = previewWidthHolder.getValue();
		previewHeight = previewHeightHolder.getValue();

		LayoutFrame localFrame = previewFrame;

		int remoteY = 0;
		// This is the band height taken from the remote area. With size 0.25 on 480 pixels, margin
		// 10 and padding 10, it is 120 - (10 - 10) = 120, leaving a 640x360 remote area.
		int remoteHeight = (previewHeight - (cellMargin - previewPadding));

		// With a top band the remote grid starts below it. For any other alignment the grid starts
		// at y 0 and the band takes the bottom.
		if (((previewAlignment == LayoutAlignment.TopLeft) || (previewAlignment == LayoutAlignment.Top) || (previewAlignment == LayoutAlignment.TopRight)))
		{
			remoteY = remoteHeight;
		}

		Layout layout = new Layout();

		layout.setLocalFrame(localFrame);

		layout.setRemoteFrames(calculateOptimalFrames(width, height - remoteHeight, remoteCount, cellMargin, 0, remoteY));

		return layout;
	}

	/**
	 * Float mode places the preview over a remote grid that fills the whole area, so the two
	 * frames can overlap. Nothing reserves room for the preview. NotSet defaults to BottomRight.
	 */
	private static Layout getFloatLayout(int width, int height, int remoteCount, double previewSize, LayoutAlignment previewAlignment, int previewPadding, int cellMargin)
	{
		if (previewSize == 0)
		{
			previewSize = 0.25;
		}

		if (previewAlignment == LayoutAlignment.NotSet)
		{
			previewAlignment = LayoutAlignment.BottomRight;
		}

		int previewWidth = 0;
		int previewHeight = 0;

		Layout layout = new Layout();

		IntegerHolder previewWidthHolder = new IntegerHolder(previewWidth);
		IntegerHolder previewHeightHolder = new IntegerHolder(previewHeight);
		LayoutFrame previewFrame = calculatePreviewFrame(width, height, previewSize, previewAlignment, previewPadding, previewWidthHolder, previewHeightHolder);
		previewWidth = previewWidthHolder.getValue();
		previewHeight = previewHeightHolder.getValue();	

		layout.setLocalFrame(previewFrame);

		layout.setRemoteFrames(calculateOptimalFrames(
			width, 
			height, 
			remoteCount,
			cellMargin,
			0,
			0));

		return layout;
	}	

	/**
	 * Inline mode lays out remoteCount + 1 equal cells and gives one of them to the local video.
	 * Top alignments take the first cell, the middle-row alignments take the middle cell, and
	 * every other value takes the last cell.
	 */
	private static Layout getInlineLayout(int width, int height, int remoteCount, LayoutAlignment previewAlignment, int cellMargin)
	{
		LayoutFrame[] optimalFrames = calculateOptimalFrames(width, height, remoteCount + 1, cellMargin, 0, 0);

		if (previewAlignment == LayoutAlignment.NotSet)
		{
			previewAlignment = LayoutAlignment.BottomRight;
		}

		if (previewAlignment == LayoutAlignment.TopLeft || previewAlignment == LayoutAlignment.Top || previewAlignment == LayoutAlignment.TopRight)
		{
			Layout resultTop = new Layout();
			resultTop.setLocalFrame(optimalFrames[0]);
			resultTop.setRemoteFrames(takeLayoutFrames(optimalFrames, 1, remoteCount));
			return resultTop;
		}

		else if (previewAlignment == LayoutAlignment.Left || previewAlignment == LayoutAlignment.Center || previewAlignment == LayoutAlignment.Right)
		{
			// Example with 3 remotes: there are 4 cells and the local video takes cell 1. The
			// remotes get cell 0 followed by cells 2 and 3, because the second slice starts at 2
			// and has length 3 - 1 = 2.
			int middleIndex = remoteCount / 2;

			Layout resultMiddle = new Layout();

			resultMiddle.setLocalFrame(optimalFrames[middleIndex]);

			LayoutFrame[] previousParticipants = takeLayoutFrames(optimalFrames, 0, middleIndex);
			LayoutFrame[] followingParticipants = takeLayoutFrames(optimalFrames, middleIndex + 1, remoteCount - middleIndex);

			resultMiddle.setRemoteFrames(mergeLayoutFrames(previousParticipants, followingParticipants));

			return resultMiddle;			
		}
		else
		{
			// default to bottom right

			Layout resultBottom = new Layout();
			resultBottom.setLocalFrame(optimalFrames[remoteCount]);
			resultBottom.setRemoteFrames(takeLayoutFrames(optimalFrames, 0, remoteCount));
			return resultBottom;
		}
	}

	/** 
	 * Get a remote layout.
	 * 
	 * @param width the output width.
	 * @param height the output height.
	 * @param remoteCount the number of remote views to layout.
	 * @return a Layout object containing frames for the local and all remote views.
	 */
	public Layout getLayout(int width, int height, int remoteCount) throws Exception
	{
		// Negative sizes are clamped to zero, so all frame math below works on non-negative
		// dimensions.
		if (width < 0)
			width = 0;
		if (height < 0)
			height = 0;

		Layout result = new Layout();

		// Only a count of exactly zero takes the full-screen preview path.
		if (remoteCount == 0)
		{
			result = getPreviewLayout(width, height);
		}
		else
		{
			// Preview mode, size, alignment, padding and margin all come from the inherited
			// preset. Any mode other than Float or Block falls through to Inline.
			if (super.getPreviewMode() == LayoutMode.Float)
			{
				result = getFloatLayout(width, height, remoteCount, super.getPreviewSize(), super.getPreviewAlignment(), super.getPreviewPadding(), super.getCellMargin());
			}
			else if (super.getPreviewMode() == LayoutMode.Block)
			{
				result = getBlockLayout(width, height, remoteCount, super.getPreviewSize(), super.getPreviewAlignment(), super.getPreviewPadding(), super.getCellMargin());
			}
			else
			{
				// default to Inline
				result = getInlineLayout(width, height, remoteCount, super.getPreviewAlignment(), super.getCellMargin());
			}
		}

		// Frames are mutated in place here, before the handler runs, so the handler sees
		// coordinates already mirrored to the origin.
		transformFrame(result.getLocalFrame(), this.getLayoutOrigin(), width, height);
		for (LayoutFrame remoteFrame : result.getRemoteFrames())
		{
			transformFrame(remoteFrame, this.getLayoutOrigin(), width, height);
		}

		// The handler gets the same Layout object that is returned, and getLayout returns result,
		// not anything read back from the args.
		SingleAction<LayoutArgs> onLayout = this.getOnLayout();
		if (onLayout != null)
		{
			try
			{
				LayoutArgs onLayoutArgs = new LayoutArgs();
				onLayoutArgs.setLayout(result);
				onLayoutArgs.setLayoutWidth(width);
				onLayoutArgs.setLayoutHeight(height);
				onLayoutArgs.setRemoteCount(remoteCount);
				onLayoutArgs.setLayoutManager(this);
				onLayout.invoke(onLayoutArgs);				
			}
			catch (Exception err)
			{
				// If no unhandled-exception handler marks the error handled, it is rethrown
				// asynchronously, and getLayout still returns its result.
				if (!this.raiseUnhandledException(err))
				{
					AsyncException.asyncThrow(err, "BaseLayoutManager -> OnLayout");
				}
			}
		}

		return result;
	}	

	private LayoutOrigin _layoutOrigin;

	/** 
	 * The origin direction from which frames originate.
	 */
	public LayoutOrigin getLayoutOrigin()
	{
		return _layoutOrigin;
	}

	/** 
	 * The local video control.
	 * 
	 * @return the local video control.
	 */ 
	public abstract Object getLocalVideoControl();

	/**
	 * Holds a single handler that setOnLayout replaces, unlike the unhandled-exception handlers,
	 * which accumulate.
	 */
	private SingleAction<LayoutArgs> _onLayout;

	/**
	 * Occurs when a layout is requested. Creates opportunity to customize layout.
	 */ 
	public SingleAction<LayoutArgs> getOnLayout()
	{
		return _onLayout;
	}

	/**
	 * Set the handler that is invoked when a layout is requested.
	 *
	 * @param value the layout handler.
	 */
	public void setOnLayout(SingleAction<LayoutArgs> value)
	{
		_onLayout = value;
	}

	private static Layout getPreviewLayout(int width, int height)
	{
		Layout layout = new Layout();

		layout.setLocalFrame(new LayoutFrame(0, 0, width, height));

		return layout;
	}

	/**
	 * The factor by which to shrink the local video preview size.
	 *
	 * @return the shrink factor for the preview.
	 */	
	public int getPreviewShrinkFactor()
	{
		// This is the inverse of the preview size, truncated: 0.25 gives 4 and 0.3 gives 3.
		return (int)(1 / super.getPreviewSize());
	}

	/** 
	 * Remove all remote video controls from the layout.
	 */
	public abstract void removeRemoteVideoControls();

	/** 
	 * Remove a remote video control from the layout.
	 * 
	 * @param connectionId the connection ID associated with the video control.
	 */
	public abstract void removeRemoteVideoControl(String connectionId);

	/** 
	 * Set the local video control.
	 * 
	 * @param videoControl the video control.
	 */
	public abstract void setLocalVideoControl(Object videoControl) throws Exception;

	/**
	 * Add a handler for unhandled exceptions.
	 * 
	 * @param value the handler for unhandled exceptions.
	 */ 
	public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		// Handlers are combined, so each added handler stays registered until removed.
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, value);
	}

	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

	/**
	 * Remove a handler for unhandled exceptions.
	 * 
	 * @param value the handler for unhandled exceptions.
	 */ 
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, value);
	}

	/** 
	 * Reset the layout manager. Removes all active tiles.
	 */
	public void reset()
	{
		// Clears the remote controls first and then unsets the local one.
		this.removeRemoteVideoControls();
		this.unsetLocalVideoControl();
	}

	/**
	 * Mirrors a frame across the vertical and/or horizontal center so its coordinates are measured
	 * from the chosen origin. Example: with width 640, a frame at x 480 with width 150 moves to x
	 * 10 for TopRight. TopLeft, and any value not listed, leave the frame unchanged.
	 */
	private static void transformFrame(
		LayoutFrame inputFrame,
		LayoutOrigin layoutOrigin,
		int width,
		int height)
	{				
		boolean horizontal = false;
		boolean vertical = false;

		if (layoutOrigin == LayoutOrigin.TopLeft)
		{
			// do nothing!
		}
		else if (layoutOrigin == LayoutOrigin.TopRight)
		{
			horizontal = true;
		}
		else if (layoutOrigin == LayoutOrigin.BottomRight)
		{
			horizontal = true;
			vertical = true;
		}
		else if (layoutOrigin == LayoutOrigin.BottomLeft)
		{
			vertical = true;
		}

		if (horizontal)
		{
			inputFrame.setX(width - inputFrame.getX() - inputFrame.getWidth());
		}

		if (vertical)
		{
			inputFrame.setY(height - inputFrame.getY() - inputFrame.getHeight());
		}
	}

	/**
	 * Set the origin direction for frame coordinates.
	 * 
	 * @param value the origin direction for frame coordinates. Default is TopLeft.
	 */ 
	public void setLayoutOrigin(LayoutOrigin value)
	{
		_layoutOrigin = value;
	}

	/** 
	 * Set the size by which to shrink the local video preview size.
	 * 
	 * @param value the shrink factor for the preview.
	 */ 
	public void setPreviewShrinkFactor(int value)
	{
		// Factors below 1 are clamped to 1, so 0 or a negative factor gives a full-size preview. A
		// factor of 4 gives 0.25.
		super.setPreviewSize(1.0 / fm.Math.max(1, value));
	}

	/** 
	 * Unset the local video control.
	 */
	public abstract void unsetLocalVideoControl();

	/**
	 * Concatenates the two arrays in order, with the first array's frames first.
	 */
	private static LayoutFrame[] mergeLayoutFrames(LayoutFrame[] participants1, LayoutFrame[] participants2)
	{
		int len1 = ArrayExtensions.getLength(participants1);
		int len2 = ArrayExtensions.getLength(participants2);
		LayoutFrame[] output = new LayoutFrame[len1 + len2];

		for (int i = 0; i < len1; i++)
		{
			output[i] = participants1[i];
		}

		for (int i = 0; i < len2; i++)
		{
			output[i + len1] = participants2[i];
		}

		return output;
	}

	/**
	 * Copies length consecutive frames starting at startIndex. The callers pass ranges that fit
	 * within the remoteCount + 1 cells.
	 */
	private static LayoutFrame[] takeLayoutFrames(LayoutFrame[] participants, int startIndex, int length)
	{
		LayoutFrame[] output = new LayoutFrame[length];
		for (int i = 0; i < ArrayExtensions.getLength(output); i++)
		{
			output[i] = participants[startIndex + i];
		}
		return output;
	}

	/**
	 * Get the remote video control associated with the given connection ID.
	 *
	 * @param connectionId the connection ID for the remote video control.
	 * @return the related video control.
	 */	 
	public abstract Object getRemoteVideoControl(String connectionId);

	/**
	 * Gets an array of all remote video controls associated with the layout.
	 *
	 * @return an array of all remote video controls.
	 */	 
	public abstract Object[] getRemoteVideoControls();

	/**
	 * Returns the args' handled flag. When there is no handler it returns false, so the caller
	 * rethrows. An exception from the handler itself is rethrown asynchronously, and the flag is
	 * still returned afterwards.
	 */
	private boolean raiseUnhandledException(Exception err) throws Exception
	{
		SingleAction<UnhandledExceptionArgs> handler = _onUnhandledException;
		if (handler != null)
		{
			UnhandledExceptionArgs args = new UnhandledExceptionArgs();
			args.setException(err);

			try
			{
				handler.invoke(args);
			}
			catch (final Exception exc)
			{
				AsyncException.asyncThrow(exc, "BaseLayoutManager -> OnUnhandledException");
			}

			return args.getHandled();
		}
		else
		{
			return false;
		}
	}	
}
