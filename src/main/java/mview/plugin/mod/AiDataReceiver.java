/*
 * Crops a region of interest from an image, scales it to a fixed height of 384 pixels, encodes it
 * as base64 PNG and posts it as JSON to an AI server, then turns the JSON replies into
 * segmentations, BI-RADS feature models and malignancy categories. runDiag and runDiag2 each store
 * the scale ratio and crop origin in shared fields, and the find methods read those fields to map
 * model coordinates back to the full image. Results must therefore be parsed on the same instance
 * right after the run call that produced them. setModelNumber rewrites the model settings that
 * runDiag2 sends.
 */
package mview.plugin.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;
import elbelor.mod.HttpPostMessenger;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;

import mview.plugin.ctr.BiRadsDataModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiDataReceiver {
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The first four messengers post to the same address and endpoint; runDiag chooses one of them
     * by thread number.
     */
    private HttpPostMessenger _iPostAi = null;
    private HttpPostMessenger _iPostAi2 = null;
    private HttpPostMessenger _iPostAi3 = null;
    private HttpPostMessenger _iPostAi4 = null;
    /**
     * Used only by runDiag2, and posts to the second constructor address.
     */
    private HttpPostMessenger _iPostAiNew1 = null;

    /**
     * Target height of the crop sent to the model; the width is scaled by the same ratio so the
     * aspect is kept.
     */
    private double ML_INPUT_SIZE_PX = 384;
    /**
     * Model pixels per original pixel, overwritten on every run call and divided out again by the
     * find methods.
     */
    double sizeRatio = 1.0d;
    int roi_x1 = 0;
    int roi_y1 = 0;

    /**
     * Settings with suffix 1 and 2 go into runDiag2's request to the detect endpoint; the suffix 3
     * settings go only into the second request object that runDiag2 builds.
     */
    String image_size_1 = "384";
    String image_size_2 = "384";
    String image_size_3 = "384";

    String type_1 = "GRAY";//2d
    String type_2 = "GRAY";//mo
    String type_3 = "GRAY";//other

    /**
     * Defaults until setModelNumber runs; getModel reports name_1 and name_2.
     */
    String name_1 = "Breast_EffB4_DN_SGD_201217_SWA_f09564_sens09854_spec09962.onnx";//2d
    String name_2 = "Breast_EffB4_MO_SGD_201228_SWA_f09346_sens08620_spec09528.onnx";//mo
    String name_3 = "Breast_EffB3UNet_MBN_SGD_201230_SWA_iou08338_f08599.onnx";//other

    String option_1 = "None";//2d
    String option_2 = "None";//mo
    String option_3 = "None";//other

    String classification_1 = "category";//2d
    String classification_2 = "category";//mo
    String classification_3 = "category";//other

    /**
     * Sent as a string, not a JSON boolean.
     */
    String GPU = "False";
    int modelNumber = 0;
    
    /**
     * Shows the number and first two model names from the last setModelNumber call, or the field
     * defaults if it was never called.
     */
    public String getModel() {
    	return "AI Model("+modelNumber+") : " + name_1 + "/" + name_2;
    }
    
    /**
     * address serves the four diagnosis messengers and address_test serves the detect messenger.
     */
    public AiDataReceiver(String address, String address_test) {
        _iPostAi = new HttpPostMessenger(address, "/reqDiag");
        _iPostAi2 = new HttpPostMessenger(address, "/reqDiag");
        _iPostAi3 = new HttpPostMessenger(address, "/reqDiag");
        _iPostAi4 = new HttpPostMessenger(address, "/reqDiag");
        _iPostAiNew1 = new HttpPostMessenger(address_test, "/diag/detect");
    }

    /**
     * amRc.w and amRc.h are read as the right and bottom coordinates, not as width and height.
     * Example: x=100, y=50, w=500, h=250 gives a 400x200 crop, sizeRatio 384/200 = 1.92 and a
     * resized width of 768.
     */
    public JsonObject runDiag(BufferedImage bi, Rc amRc, int th_num) {
    	if (_iPostAi == null) return null;

        double dX = amRc.x;
        double dY = amRc.y;
        double dW = amRc.w - amRc.x;
        double dH = amRc.h - amRc.y;

        sizeRatio = ML_INPUT_SIZE_PX / dH;
        double newWidth = dW * sizeRatio;

        // These fields, together with sizeRatio, are read later by findVtxFromJson and
        // findAreaFromJson to map results back, so parsing must use the same instance right after
        // the matching run call, before another run overwrites them.
        roi_x1 = (int) Math.round(amRc.x);
        roi_y1 = (int) Math.round(amRc.y);

        String sbuf = null;
        try {
            log.trace("dX: " + (int)Math.round(dX) + " / dY: " + (int)Math.round(dY) + " / dW: " + (int)Math.round(dW) + " / dH: "
                    + (int)Math.round(dH) + " / image: " + bi.getWidth() + " x " + bi.getHeight());

            // A crop that lies outside the image or has zero width or height makes getSubimage
            // throw RasterFormatException, which this catch block does not handle, so it leaves
            // the method.
            BufferedImage biEdit = bi.getSubimage((int) Math.round(dX), (int) Math.round(dY), (int) Math.round(dW), (int) Math.round(dH));
            biEdit = ImgProc.resize_Bicubic(biEdit, (int) Math.round(newWidth), (int) Math.round(ML_INPUT_SIZE_PX));

            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // convert bufferedImage(Input) to String(Output)
            // PNG is lossless, so the server gets exactly the resampled pixels.
            ImageIO.write(biEdit, "png", baos);
            baos.flush();
            byte[] buf = baos.toByteArray();
            sbuf = Base64.getEncoder().encodeToString(buf);
            baos.close();
        } catch (IOException e) {
            log.warn("runDiag : create 'ai area png image' and convert to base64 failed", e);
        }

        // The request holds a rect array with one empty object, plus imgData and userId; the reply
        // is parsed by findSegFromJson and findScoresFromJson under the same rect key.
        JsonObject jsoRequest = new JsonObject();
        JsonArray jsoAry = new JsonArray();
        JsonObject rcObj = new JsonObject();

        jsoAry.add(rcObj);
        jsoRequest.add("rect", jsoAry);

        jsoRequest.addProperty("imgData", sbuf);
        jsoRequest.addProperty("userId", "demo_user");

        JsonObject jsoResponse = null;
        // th_num selects the messenger: 0 to 2 map to the first three, any other value to the
        // fourth. All four post to the same address.
        if(th_num == 0) {
        	jsoResponse = JsonUtil.jse2json_array_or_object(_iPostAi.requestPost(jsoRequest));
        } else if(th_num == 1) {
        	jsoResponse = JsonUtil.jse2json_array_or_object(_iPostAi2.requestPost(jsoRequest));
        } else if(th_num == 2) {
        	jsoResponse = JsonUtil.jse2json_array_or_object(_iPostAi3.requestPost(jsoRequest));
        } else {
        	jsoResponse = JsonUtil.jse2json_array_or_object(_iPostAi4.requestPost(jsoRequest));
        }

        return jsoResponse;
    }
    
    /**
     * Sends the crop once to the detect endpoint with two model settings and returns only disease
     * and malignant, in the flat layout read by findScoresFromFlatJson.
     */
    public JsonObject runDiag2(BufferedImage bi, Rc amRc, int th_num) {
    	// The crop, scaling and encoding steps match runDiag, so sizeRatio and roi_x1/roi_y1 are
    	// set in the same way for later parsing.
    	if (_iPostAi == null) return null;

        double dX = amRc.x;
        double dY = amRc.y;
        double dW = amRc.w - amRc.x;
        double dH = amRc.h - amRc.y;

        sizeRatio = ML_INPUT_SIZE_PX / dH;
        double newWidth = dW * sizeRatio;

        roi_x1 = (int) Math.round(amRc.x);
        roi_y1 = (int) Math.round(amRc.y);

        String sbuf = null;
        try {
            log.trace("dX: " + (int)Math.round(dX) + " / dY: " + (int)Math.round(dY) + " / dW: " + (int)Math.round(dW) + " / dH: "
                    + (int)Math.round(dH) + " / image: " + bi.getWidth() + " x " + bi.getHeight());

            BufferedImage biEdit = bi.getSubimage((int) Math.round(dX), (int) Math.round(dY), (int) Math.round(dW), (int) Math.round(dH));
            biEdit = ImgProc.resize_Bicubic(biEdit, (int) Math.round(newWidth), (int) Math.round(ML_INPUT_SIZE_PX));

            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // convert bufferedImage(Input) to String(Output)
            ImageIO.write(biEdit, "png", baos);
            baos.flush();
            byte[] buf = baos.toByteArray();
            sbuf = Base64.getEncoder().encodeToString(buf);
            baos.close();
        } catch (IOException e) {
            log.warn("runDiag2 : create 'ai area png image' and convert to base64 failed", e);
        }

        JsonObject jsoRequest = new JsonObject();
        // One request carries both model settings, suffix 1 and 2, together with the shared GPU
        // flag.
        jsoRequest.addProperty("image", sbuf);
        jsoRequest.addProperty("image_size_1", image_size_1);
        jsoRequest.addProperty("image_size_2", image_size_2);
        jsoRequest.addProperty("type_1", type_1);
        jsoRequest.addProperty("type_2", type_2);
        jsoRequest.addProperty("name_1", name_1);
        jsoRequest.addProperty("name_2", name_2);
        jsoRequest.addProperty("GPU", GPU);
        jsoRequest.addProperty("option_1", option_1);
        jsoRequest.addProperty("option_2", option_2);
        jsoRequest.addProperty("classification_1", classification_1);
        jsoRequest.addProperty("classification_2", classification_2);

        JsonObject jsoResponse = null;
        jsoResponse = JsonUtil.jse2json_array_or_object(_iPostAiNew1.requestPost(jsoRequest));
  
        // A null reply gives null, which findScoresFromFlatJson turns into an empty list.
        if(jsoResponse == null) return null;
        
        // If either key is missing from the reply, get returns null and getAsString throws
        // NullPointerException.
        String sDisease = jsoResponse.get("disease").getAsString();
        String sMalignant = jsoResponse.get("malignant").getAsString();
        
        // Built from the suffix 3 settings and the same image string.
        JsonObject jsoRequest2 = new JsonObject();  
        jsoRequest2.addProperty("image", sbuf);
        jsoRequest2.addProperty("model_image_size", image_size_3);
        jsoRequest2.addProperty("model_type", type_3);
        jsoRequest2.addProperty("model_name", name_3);
        jsoRequest2.addProperty("image_option", option_3);
        jsoRequest2.addProperty("classification", classification_3);
        jsoRequest2.addProperty("GPU", GPU);

	  	// The returned object holds only disease and malignant at the top level, so it suits
	  	// findScoresFromFlatJson and not findSegFromJson.
	  	JsonObject jsoResponse2 = new JsonObject();  
	  	jsoResponse2.addProperty("disease", sDisease);  
	  	jsoResponse2.addProperty("malignant", sMalignant);  
        
        return jsoResponse2;
    }
    
    /**
     * For each polygon in the reply, builds a Segmentation and a BiRadsDataModel, attaches the
     * segmentation to the model, and appends each one to whichever list is not null. An empty
     * polygons array adds nothing, and a missing rect or polygons key throws NullPointerException.
     */
    public void findSegFromJson(JsonObject json, List<Segmentation> seg_list, List<BiRadsDataModel> listBiRadsData) {
	  if(json == null) return;
	  Segmentation seg = null;

	  // response layout: rect[0].polygons[] holds one object per segmentation
	  JsonArray jsoa = json.get("rect").getAsJsonArray();
	  JsonObject jsoRect0 = jsoa.get(0).getAsJsonObject();
	  JsonArray segArr = jsoRect0.get("polygons").getAsJsonArray();
	  Iterator<JsonElement> itr = segArr.iterator();

	  while(itr.hasNext()) {
		  JsonObject jsoItr = itr.next().getAsJsonObject();

		  seg = new Segmentation();
		  BiRadsDataModel biRadsData = new BiRadsDataModel();

		  // The vertex and area steps use sizeRatio and the crop origin from the last run call on
		  // this instance.
		  findVtxFromJson(jsoItr, seg);
		  findAreaFromJson(jsoItr, seg);
		  findBiRadsFromJson(jsoItr, biRadsData);

		  biRadsData.setSegmentation(seg);
		  if(listBiRadsData != null) {
			  listBiRadsData.add(biRadsData);
		  }

		  if(seg_list != null)
			  seg_list.add(seg);
	  }
    }
    
    /**
     * The vertex string holds whitespace-separated "x,y" pairs, and a token that does not split
     * into exactly two parts is skipped. Example with sizeRatio 1.92 and origin (100,50): "192,96"
     * becomes (100+100, 50+50) = (200,100). The bounding box of the mapped points becomes the
     * segmentation bound.
     */
    public void findVtxFromJson(JsonObject jsoItr, Segmentation seg) {
	  String vertex = jsoItr.get("vertex").getAsString();

	  if(!vertex.isEmpty()) {
		  List<Pt> pts = new ArrayList();
		  StringTokenizer stk = new StringTokenizer(vertex);

		  // Left and top start at the largest double, so the first point always replaces them.
		  double dLeft = Double.MAX_VALUE;
		  double dTop = Double.MAX_VALUE;
		  double dRight = Double.MIN_VALUE;
		  double dBottom = Double.MIN_VALUE;

		  while(stk.hasMoreTokens()) {
			  String s = stk.nextToken();
			  StringTokenizer stk2 = new StringTokenizer(s, ",");
			  if(stk2.countTokens() == 2) {
				  String s1 = stk2.nextToken();
				  String s2 = stk2.nextToken();

				  double x = EtcUtil.safeCastDbl(s1);
				  double y = EtcUtil.safeCastDbl(s2);

				  // map from model input scale back to original image coordinates
				  x = x / sizeRatio;
				  y = y / sizeRatio;
				  x = x + roi_x1;
				  y = y + roi_y1;

				  pts.add(new Pt(x,y));

				  dLeft = x < dLeft ? x : dLeft;
				  dRight = x >= dRight ? x : dRight;
				  dTop = y < dTop ? y : dTop;
				  dBottom = y >= dBottom ? y : dBottom;
			  }
		  }

		  double dWidth = dRight - dLeft;
		  double dHeight = dBottom - dTop;

		  // JavaFX Rectangle takes x, y, width and height, so the edges found above are turned
		  // into a size first.
		  Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);

		  // With an empty vertex string the segmentation keeps no vertices and no bound.
		  seg.setBound(rect);
		  seg.setVtx(pts);
	  }
    }
    
    /**
     * Area and major-axis endpoints are converted to original-image units. Example: area 3686.4
     * with sizeRatio 1.92 gives 3686.4 / 3.6864 = 1000. majorAxis "192,96 384,192" gives endpoints
     * (100,50) and (200,100) before the crop origin is added.
     */
    public void findAreaFromJson(JsonObject jsoItr, Segmentation seg) {
	  String area = jsoItr.get("area").getAsString();
	  String mjaxis = jsoItr.get("majorAxis").getAsString();

	  // An empty area string leaves the segmentation's area unset.
	  if(!area.isEmpty()) {
		  double areaVal = EtcUtil.safeCastDbl(area);
		  // Area is in the scaled crop's pixels, so it is divided by the square of the ratio.
		  areaVal = areaVal / (sizeRatio * sizeRatio);		
		  seg.setArea(areaVal);
	  }

	  if(!mjaxis.isEmpty()) {
		  StringTokenizer stk = new StringTokenizer(mjaxis);
		  // Endpoints are set only when majorAxis splits into exactly two tokens, and each token
		  // must itself be an "x,y" pair.
		  if(stk.countTokens() == 2) {
			  String s1 = stk.nextToken();
			  String s2 = stk.nextToken();

			  StringTokenizer stk1 = new StringTokenizer(s1, ",");
			  StringTokenizer stk2 = new StringTokenizer(s2, ",");

			  if(stk1.countTokens() == 2) {
				  String s11 = stk1.nextToken();
				  String s12 = stk1.nextToken();
				  int x = EtcUtil.safeCastInt(s11);
				  int y = EtcUtil.safeCastInt(s12);
				  // Unlike vertices, the endpoints are parsed as ints and the divided value is
				  // truncated toward zero by the cast, so they can land up to one pixel short of
				  // the vertex mapping.
				  x = (int)(x / sizeRatio);
				  y = (int)(y / sizeRatio);
				  seg.setPt1(roi_x1 + x, roi_y1 + y);
			  }
			  if(stk2.countTokens() == 2) {
				  String s21 = stk2.nextToken();
				  String s22 = stk2.nextToken();
				  int x = EtcUtil.safeCastInt(s21);
				  int y = EtcUtil.safeCastInt(s22);
				  x = (int)(x / sizeRatio);
				  y = (int)(y / sizeRatio);
				  seg.setPt2(roi_x1 + x, roi_y1 + y);
			  }
		  }
	  }
    }
    
    /**
     * Copies the server's per-segmentation features into the model: eight scalars parsed from
     * strings and two arrays turned into lists of doubles. A missing key makes get return null,
     * and the following getAs call throws NullPointerException.
     */
    public void findBiRadsFromJson(JsonObject jsoItr, BiRadsDataModel biRadsData) {
        // BI-RADS feature values of this segmentation as returned by the AI server
    	String sSharpnessBR = jsoItr.get("sharpnessBR").getAsString();
    	String sSizeRatioBR = jsoItr.get("sizeRatioBR").getAsString();
    	String sOvalityBR = jsoItr.get("ovalityBR").getAsString();
    	String sIrregularityBR = jsoItr.get("irregularityBR").getAsString();
    	String sHaloIntensityBR = jsoItr.get("haloIntensityBR").getAsString();
    	JsonArray jaConvexDefectsBR = jsoItr.get("convexDefectsBR").getAsJsonArray();
    	JsonArray jaMarginAnglesBR = jsoItr.get("marginAnglesBR").getAsJsonArray();
    	String sMassFatIntensityRatioBR = jsoItr.get("massFatIntensityRatioBR").getAsString();
    	String sCalcificityBR = jsoItr.get("calcificityBR").getAsString();
    	String sAcousticRatioBR = jsoItr.get("acousticRatioBR").getAsString();

    	double dSharpnessBR = EtcUtil.safeCastDbl(sSharpnessBR);
    	double dSizeRatioBR = EtcUtil.safeCastDbl(sSizeRatioBR);
    	double dOvalityBR = EtcUtil.safeCastDbl(sOvalityBR);
    	double dIrregularityBR = EtcUtil.safeCastDbl(sIrregularityBR);
    	double dHaloIntensityBR = EtcUtil.safeCastDbl(sHaloIntensityBR);
    	double dMassFatIntensityRatioBR = EtcUtil.safeCastDbl(sMassFatIntensityRatioBR);
    	double dCalcificityBR = EtcUtil.safeCastDbl(sCalcificityBR);
    	double dAcousticRatioBR = EtcUtil.safeCastDbl(sAcousticRatioBR);

    	List<Double> listConvexDefectsBR = new ArrayList<>();
    	if(jaConvexDefectsBR != null) {
    		for(JsonElement jel : jaConvexDefectsBR) {
    			listConvexDefectsBR.add(jel.getAsDouble());
    		}
    	}

    	List<Double> listMarginAnglesBR = new ArrayList<>();
    	if(jaConvexDefectsBR != null) {
    		for(JsonElement jel : jaMarginAnglesBR) {
    			listMarginAnglesBR.add(jel.getAsDouble());
    		}
    	}

    	biRadsData.setSharpness(dSharpnessBR);
    	biRadsData.setSizeRatio(dSizeRatioBR);
    	biRadsData.setOvality(dOvalityBR);
    	biRadsData.setIrregularity(dIrregularityBR);
    	biRadsData.setHaloIntensity(dHaloIntensityBR);
    	biRadsData.setMassFatIntensityRatio(dMassFatIntensityRatioBR);
    	biRadsData.setCalcificity(dCalcificityBR);
    	biRadsData.setAcousticRatio(dAcousticRatioBR);
    	biRadsData.setConvexDefects(listConvexDefectsBR);
    	biRadsData.setMarginAngles(listMarginAnglesBR);
    }
    
    /**
     * Reads disease and malignant from rect[0] of a runDiag reply and derives a category from
     * malignant. A null json gives an empty list, not three entries.
     */
    public List<String> findScoresFromJson(JsonObject json) {
    	// result: disease, malignant, category
    	List<String> result = new ArrayList<String>();
    	String category = "";

    	if(json == null) return result;

    	JsonArray jsoa = json.get("rect").getAsJsonArray();
    	JsonObject jsoRect0 = jsoa.get(0).getAsJsonObject();

    	String sDisease = jsoRect0.get("disease").getAsString();
    	String sMalignant = jsoRect0.get("malignant").getAsString();

    	double dResMal = EtcUtil.safeCastDbl(sMalignant);

    	// All thresholds are strict. Example: 0.96 gives C5, 0.5 gives C4B because it is not above
    	// 0.5, 0.03 gives C4A, and exactly 0.02 gives C3.
    	if(dResMal > 0.95) {
    		category = BiRadsDataModel.Category.C5.toString();
    	} else if(dResMal > 0.5) {
    		category = BiRadsDataModel.Category.C4C.toString();
    	} else if(dResMal > 0.1) {
    		category = BiRadsDataModel.Category.C4B.toString();
    	} else if(dResMal > 0.02) {
    		category = BiRadsDataModel.Category.C4A.toString();
    	} else {
    		category = BiRadsDataModel.Category.C3.toString();
    	}

    	result.add(sDisease);
    	result.add(sMalignant);
    	result.add(category);

    	return result;
    }
    
    /**
     * Same mapping as findScoresFromJson but reads disease and malignant at the top level, as
     * returned by runDiag2.
     */
    public List<String> findScoresFromFlatJson(JsonObject json) {
    	// result: disease, malignant, category
    	List<String> result = new ArrayList<String>();
    	String category = "";

    	if(json == null) return result;

    	// Here the keys sit at the top level; if either is absent, getAsString throws
    	// NullPointerException.
    	String sDisease = json.get("disease").getAsString();
    	String sMalignant = json.get("malignant").getAsString();

    	// The thresholds below must stay identical to findScoresFromJson so that both reply
    	// layouts map to the same category.
    	double dResMal = EtcUtil.safeCastDbl(sMalignant);

    	if(dResMal > 0.95) {
    		category = BiRadsDataModel.Category.C5.toString();
    	} else if(dResMal > 0.5) {
    		category = BiRadsDataModel.Category.C4C.toString();
    	} else if(dResMal > 0.1) {
    		category = BiRadsDataModel.Category.C4B.toString();
    	} else if(dResMal > 0.02) {
    		category = BiRadsDataModel.Category.C4A.toString();
    	} else {
    		category = BiRadsDataModel.Category.C3.toString();
    	}

    	result.add(sDisease);
    	result.add(sMalignant);
    	result.add(category);

    	return result;
    }
    
    /**
     * model1 and model2 are used only by case 0, while cases 1 and 2 use fixed model names. Any
     * other value changes modelNumber only, so getModel shows the new number with the previous
     * names and runDiag2 keeps sending the previous settings.
     */
    public void setModelNumber(int i, String model1, String model2) {
        modelNumber = i;

        switch (modelNumber) {
            case 0:
            	type_1 = "GRAY";
            	type_2 = "GRAY";
            	name_1 = model1;
                name_2 = model2;
            	// Case 0 replaces the "None" field defaults with "Default" but keeps both inputs
            	// gray and both classifications set to "category".
            	option_1 = "Default";
            	option_2 = "Default";
            	classification_1 = "category";
            	classification_2 = "category";
                break;
            case 1:
                type_1 = "GRAY";
                // Cases 1 and 2 send the second model an RGB image with binary classification;
                // they differ only in name_2 and option_2 ("Default" versus "CLAHE").
                type_2 = "RGB";
                name_1 = "Breast_EffB4_DN_SGD_201217_SWA_f09564_sens09854_spec09962.onnx";
                name_2 = "MO_EfficeintNetV2_384_Normal_binary_rgb.onnx";
            	option_1 = "Default";
            	option_2 = "Default";
            	classification_1 = "category";
            	classification_2 = "binary";
                break;
            case 2:
                type_1 = "GRAY";
                type_2 = "RGB";
                name_1 = "Breast_EffB4_DN_SGD_201217_SWA_f09564_sens09854_spec09962.onnx";
                name_2 = "MO_EfficeintNetV2_384_CLAHE_binary_rgb.onnx";
            	option_1 = "Default";
            	option_2 = "CLAHE";
            	classification_1 = "category";
            	classification_2 = "binary";
                break;
        }
    }
    
}
