/*
 * Turns a chart's settings, newest bar, marks and segment rows into delimited text and loads them
 * back. encodeRecord joins six ':'-separated parts, built with encodeFields (which calls
 * encodeSegments) and encodeVectors. decodeEntry reads the '#'-separated fields back in the same
 * order and passes the segment part to decodeSegments. loadMarks uses findIndex to shift stored
 * marks by the bars added since saving. Encode and decode field orders must stay in step; failures
 * print a short code and are otherwise swallowed.
 */
import java.util.Vector;

final class PathCodec {
	
	/**Takes a chartCanvas object and extracts its relevant settings; formats the data with delimiters*/
	static final String encodeRecord(ChartCanvas chartObj, boolean includeData, boolean includeHistory, boolean includeFields, boolean includeMarks){
		
		// Left-out fields and marks become a single space, while left-out data and history become
		// empty text.
		String fields=" ";
		String marks=" ";
		String history="";
		String data="";
		
		if(includeData)
			data= chartObj.groupName+"/"+chartObj.itemName+"/"+chartObj.prefix+"/"+chartObj.tag+"/"+chartObj.data.chartId;
		
		if(includeHistory)
			history=encodeVectors(chartObj.history, chartObj.columnCount); 
		
		if(includeFields)
			fields=encodeFields(chartObj);
		
		if(includeMarks)
			marks=chartObj.emptyMark;
			
		// Only the newest bar's date and time are stored. An empty data[0] throws here,
		// and nothing in this method catches it.
		int index=chartObj.data.data[0].length-1;
		// Layout is data:fields:date:time:history:marks; loadMarks takes the date and time parts
		// as lastDate and lastTime to place the history.
		return data+":"+fields+":"+chartObj.data.data[0][index]+":"+chartObj.data.data[1][index]+":"+history+":"+marks;
	}
	
	/**Format and return a set of chart parameters*/
	private static String encodeFields(ChartCanvas chartObj){
		String fields="";
		try{
			String fSep="#";
			String segments=encodeSegments(chartObj);
			
			// fields is assigned only once the whole expression is built, so an exception leaves
			// it empty rather than half-written.
			fields=
				Integer.toString(chartObj.zoomStep) +fSep
				+Integer.toString(chartObj.chartMode) +fSep
				+Integer.toString(chartObj.leftMargin) +fSep
				+Integer.toString(chartObj.extraBottom) +fSep
				+Integer.toString(chartObj.markerMode) +fSep
				+ChartUtil.joinValues(chartObj.fontStyle, null,".") +fSep
				+ChartUtil.joinValues(chartObj.paddings, null,".") +fSep
				+ChartUtil.joinValues(null, chartObj.infoVisible,"") +fSep
				+ChartUtil.joinValues(null, chartObj.infoEnabled,"") +fSep
				+ChartUtil.boolToString(chartObj.overlayOn)
				+ChartUtil.boolToString(chartObj.showTitleBar)
				+ChartUtil.boolToString(chartObj.overlayAlt)
				+ChartUtil.boolToString(chartObj.showScale)
				+ChartUtil.boolToString(chartObj.autoScroll)
				+ChartUtil.boolToString(chartObj.wrapLabels) +fSep
				+ChartUtil.encodeShorts(chartObj.extraRows) +fSep
				+segments;
		}catch(Exception e){
			System.out.println("&s1");
		} 
		
		return fields;
	}
	
	/**Loads the stored settings of an entry into the chart and returns the entry's key (the text before '=')*/
	final static String decodeEntry(ChartCanvas chartObj, String[] entry){
		String pathCode="";
		try{
			pathCode= entry[0].substring(0, entry[0].indexOf('='));
			// A settings string of ten characters or fewer counts as absent, and only the key is
			// returned.
			if(chartObj!=null && entry[1].length()>10){
				String[] fields= ChartUtil.splitString(entry[1], '#');
				int fIndex=0;
				chartObj.zoomStep=Integer.parseInt(fields[fIndex++]);
				chartObj.chartMode= Integer.parseInt(fields[fIndex++]);
				chartObj.leftMargin= Integer.parseInt(fields[fIndex++]);
				chartObj.extraBottom= Integer.parseInt(fields[fIndex++]);
				chartObj.markerMode= Short.parseShort(fields[fIndex++]);
				// The '.'-joined fontStyle values are turned back into a font instead of being
				// stored as the style array.
				chartObj.font= ChartUtil.fontForStyle(ChartUtil.parseIntArray(ChartUtil.splitString(fields[fIndex++],'.')));
				chartObj.paddings= ChartUtil.parseIntArray(ChartUtil.splitString(fields[fIndex++],'.'));
				chartObj.infoVisible=ChartUtil.stringToBools(fields[fIndex++]);
				chartObj.infoEnabled=ChartUtil.stringToBools(fields[fIndex++]);
				boolean[] settingFlag= ChartUtil.stringToBools(fields[fIndex++]);
				// A flag string shorter than six sets the flags it has, and the catch lets
				// decoding go on with the rest.
				try{
					chartObj.overlayOn=settingFlag[0];
					chartObj.showTitleBar=settingFlag[1];
					chartObj.overlayAlt=settingFlag[2];
					chartObj.showScale=settingFlag[3];
					chartObj.autoScroll=settingFlag[4];
					chartObj.wrapLabels=settingFlag[5];
				}catch(Exception e){
					System.out.println("&b");
				}
				
				// The eleventh field, written by encodeShorts from extraRows, goes to loadData.
				chartObj.loadData(fields[fIndex++]);

				// The segment field is optional; three characters or fewer means none.
				if(fIndex<fields.length && fields[fIndex].length()>3)
					decodeSegments(chartObj, ChartUtil.splitString(fields[fIndex++], '|'));
			}
		}catch(Exception e){
			System.out.println("&n3");
		}
		
		return pathCode;
	}

	private static String encodeVectors(Vector[] storedVectors, int endT){
		StringBuffer mData=new StringBuffer();
		try{
			int[] mark=null;
			// Positions 0, 2 and 4 of each mark are stored as endT*100 minus the value, so
			// loadMarks can rebase them; with 50 columns, 4800 is written as 200.
			int tOffset=endT*100;
			for(int m=0; m<storedVectors[0].size(); m++){
				mark=(int[])storedVectors[0].elementAt(m);
				for(int v=0; v<mark.length; v++){
					if(v==0 || v==2 || v==4){
						mData.append(Integer.toString(tOffset-mark[v])+" ");
					}else{
						mData.append(Integer.toString(mark[v])+" ");
					}
				}
				mData.append("_");
				// The label at the same index in storedVectors[1] follows '_', and '^' ends the
				// mark.
				mData.append((String)storedVectors[1].elementAt(m));
				mData.append("^");
			}
		}catch(Exception e){
			System.out.println("&4");
		}
		return mData.toString();
	}
	
	private static String encodeSegments(ChartCanvas chartObj){
		StringBuffer segments = new StringBuffer();
		try {
			if(chartObj.rowStates[0].size()>0){
				int[] att=null;
				for(int s=0;s<chartObj.rowStates[0].size();s++){
					att=(int[])chartObj.rowStates[0].elementAt(s);
					short check=9;
					// Trailing values from index 9 down to 7 are dropped while they equal the
					// preset for type att[0]; if att[9] and att[8] match but att[7] differs, check
					// is 7 and eight values are written. Indices 0 to 6 are always written.
					for(;check>6;check--){
						//drop trailing values that match the preset
						if(att[check]== SeriesRenderer.presets[att[0]][check]){
						}else{
							break;
						}
					}
					for(int i=0; i<(check+1);i++){
						if(att[i]==-1){
							// A value of -1 is written as '.'.
							segments.append(". ");
						}else{
							segments.append(Integer.toString(att[i])+" ");
						}
					}
					segments.append("|");
				}
			}else{
				segments.append("");
			}
		} catch (Exception e) {
			System.out.println("&3");
		}
		return segments.toString();
	}
	
	private static void decodeSegments(ChartCanvas chartObj, String[] entry){
		//clean up before loading segment attribute data
		chartObj.rowStates[0].removeAllElements();
		chartObj.rowStates[1].removeAllElements();
		int[] att=null;
		if(entry.length>0){
			for(int s=0; s<entry.length;s++){
				try {
					att=ChartUtil.parseIntArray(ChartUtil.splitString(entry[s], ' '));
					int[] attColour=new int[SeriesRenderer.presets[0].length];
					// Values left out when encoding are filled from the preset for the row's type,
					// then the parsed values overwrite the front of the array.
					System.arraycopy(SeriesRenderer.presets[att[0]],0, attColour,0, attColour.length);
					System.arraycopy(att,0,attColour,0,att.length);
					chartObj.rowStates[0].addElement(attColour);
				} catch (Exception e) {
					System.out.println("&2");
				}
			}
		}
	}

	/**Rebuilds the chart's marks from the stored mark data*/
	final static void loadMarks(ChartCanvas chartObj,String lastDate,String lastTime,String markData){
		try{
			String[] markEntries= ChartUtil.splitString(markData, '^');
			String[] markParts = null;
			int[] perimeter = null;
			Vector[] markRecord={new Vector(),new Vector()};
			int startT=findIndex(Integer.parseInt(lastDate),Integer.parseInt(lastTime),chartObj.data.data);
			// With 50 columns and 3 bars newer than the saved ones, startT is 3 and tOffset 4700,
			// so a stored 200 becomes 4500, 300 less than with no new bars.
			int endT=chartObj.columnCount-startT;
			int tOffset=endT*100;
			for(int e=0; e<markEntries.length; e++){
				markParts= ChartUtil.splitString(markEntries[e], '_');
				perimeter= ChartUtil.parseIntArray(ChartUtil.splitString(markParts[0], ' '));
				perimeter[0]=tOffset - perimeter[0];
				perimeter[2]=tOffset - perimeter[2];
				perimeter[4]=tOffset - perimeter[4];
				// A mark whose number text is one character or shorter is skipped, but its label
				// is still added.
				if(markParts[0].length()>1)
					markRecord[0].addElement(perimeter);
				if(markParts.length>1&&markParts[1]!=null){
					markRecord[1].addElement(markParts[1]);
				}else{
					markRecord[1].addElement(" ");
				}
			}
			chartObj.history=markRecord;
		}catch(Exception e){
			System.out.println("&0");
		}
	}
	
	/**Counts bars from the newest back until one lies at or before both the given date and time*/
	private static int findIndex(int date, int time, int[][] data){
		int index=0;
		try{
			// Indices 0 and 1 are never tested, so when no bar matches the result is the array
			// length minus 2.
			for(int i=data[0].length-1; i>1; i--){
				if(data[0][i]<=date&&data[1][i]<=time){
					return index;
				}else{
					index++;
				}
			}
		}catch(Exception e){
			System.out.println("&1");
		}
		return index;
	}
	
}
