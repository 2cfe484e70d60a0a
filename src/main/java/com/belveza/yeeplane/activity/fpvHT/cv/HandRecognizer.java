/*
 * Finds hand gestures in a camera bitmap. A skin-colour mask is traced into contours, and each
 * large contour is tested as a hand by locating a palm circle, a wrist-side "bracelet" reference
 * point, fingertip hull points and the convexity defects between them. recognizeInHSVSpace drives
 * the whole path, calling skinDetect, filterContours, findPalm and classify in that order, and it
 * uses getSlope, distance and isBetween for the geometry. Angles follow getSlope's convention with
 * y pointing up, so points on a circle are built with a minus on the sine term. Each contour that
 * passes every check yields one RecognitionResult: HI for five fingers or OK for three, with the
 * palm centre and bounding box.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class HandRecognizer {

    /**
     * Angular gap, in radians, that splits consecutive hull points into separate bunches. The REV
     * value equals a full turn minus it, so a difference close to 2π, which is a small gap across
     * the wrap-around, is also treated as no split.
     */
    private static final double BUNCH_THRESHOLD = 0.10471975511965977;
    private static final double BUNCH_THRESHOLD_REV = 6.178465552059927;
    private static final double FINGER_THRESHOLD = 1.7453292519943295;
    private static final double FINGER_THRESHOLD_REV = 1.3962634015954636;
    /**
     * A contour must cover more than this fraction of the frame area; at 640×480 the cutoff is
     * 3072 pixels.
     */
    private static final double CONTOUR_AREA_RATIO_THD = 0.01;
    /**
     * A contour with holes is kept only while the total area of its direct children stays below
     * this fraction of its own area.
     */
    private static final double CONTOUR_HOLLOW_AREA_RATIO_THD = 0.25;
    private static final double PALM_FILTER_RADIUS_MULTIPLIER = 1.6;
    /**
     * Point states along a contour. ON, INSIDE and OUTSIDE equal the 0/+1/-1 results of
     * pointPolygonTest without distance, and IDLE means no earlier sample exists on a walk.
     */
    private static final int IDLE = -2;
    private static final int ON = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = -1;

    /**
     * Outcome for one detected hand; type is UNKNOWN, HI or OK.
     */
    public static class RecognitionResult {
        public static final int UNKNOWN = 0;
        public static final int HI = 1;
        public static final int OK = 2;

        public int type;
        /**
         * recognizeInHSVSpace always leaves this null.
         */
        public Bitmap markedResult;
        public Point palmCenter;
        public Rect bounding;

        /**
         * Result with UNKNOWN type and no image, centre or box.
         */
        public static RecognitionResult newFailResult() {
            return new RecognitionResult(UNKNOWN, null, null, null);
        }

        public RecognitionResult(int type, Bitmap markedResult, Point palmCenter, Rect bounding) {
            this.type = type;
            this.markedResult = markedResult;

            this.palmCenter = palmCenter;
            this.bounding = bounding;
        }
    }


    /**
     * Palm candidate. x and y are relative to the contour's bounding box, and radius is the
     * distance from that pixel to the contour edge.
     */
    private static class Palm {
        int x;
        int y;
        float radius;

        Palm(int x, int y, float radius) {
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }

    /**
     * idx indexes the contour point array. fixedIdx is idx shifted so the lowest-angle candidate
     * becomes 0. angle is the signed difference between this point's direction from the bracelet
     * centre and the finger axis.
     */
    private static class FingerTip {
        Point point;
        int idx;
        int fixedIdx;

        double angle;

        FingerTip(Point point, int idx, double angle) {
            this.point = point;
            this.idx = idx;
            this.angle = angle;
        }
    }

    /**
     * One convexity defect. The three indices point into the contour, and distance keeps OpenCV's
     * fixed-point depth, which is 256 times the depth in pixels.
     */
    private static class DefectPoint {
        int startPointIdx;
        int endPointIdx;
        int defectPointIdx;
        int fixedDefectPointIdx;
        int distance;

        DefectPoint(int startPointIdx, int endPointIdx, int defectPointIdx, int distance) {
            this.startPointIdx = startPointIdx;
            this.endPointIdx = endPointIdx;
            this.defectPointIdx = defectPointIdx;
            this.distance = distance;
        }
    }

    /**
     * Returns one result per accepted hand; an empty list means nothing was found. Each contour
     * passes through stages in order: frame-edge contact, palm size, finger count, finger gaps,
     * then classification. A failed stage moves on to the next contour with continue.
     */
    public static List<RecognitionResult> recognizeInHSVSpace(Bitmap frame) {
        List<RecognitionResult> results = new ArrayList<>();

        Mat src = new Mat();
        Utils.bitmapToMat(frame, src);

        int frameWidth = src.cols();
        int frameHeight = src.rows();

        Mat skin = skinDetect(src);
        double contourAreaThd = src.size().width * src.size().height *
                CONTOUR_AREA_RATIO_THD;
        List<MatOfPoint> contours = new ArrayList<>();
        List<MatOfPoint> filteredContours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_TREE keeps the parent/child links that filterContours needs in order to measure
        // holes.
        Imgproc.findContours(skin, contours, hierarchy, Imgproc.RETR_TREE,
                Imgproc.CHAIN_APPROX_SIMPLE);
        // The native matrices are released as soon as they are done with, not left to finalizers.
        skin.release();
        // With no contours the hierarchy is empty and filterContours could not read it, so the
        // method returns early.
        if (contours.isEmpty()) {
            src.release();
            hierarchy.release();
            return results;
        }

        filterContours(contours, filteredContours, hierarchy, contourAreaThd);
        hierarchy.release();

        for (MatOfPoint original : filteredContours) {
            // Counts the bounding-box sides that lie within 5 pixels of the frame edge. Two or
            // more, such as a blob cut off at a corner, rejects the contour.
            Rect palmBounding = Imgproc.boundingRect(original);

            // only allow one edge of the palm touch the frame
            if ((palmBounding.x <= 5 ? 1 : 0) + (palmBounding.y <= 5 ? 1 : 0) +
                    (palmBounding.x + palmBounding.width >= frameWidth - 5 ? 1 : 0) +
                    (palmBounding.y + palmBounding.height >= frameHeight - 5 ? 1 : 0) >= 2) {
                continue;
            }

            // re-construct the type
            Point[] originalPoints = original.toArray();
            // In OpenCV's Java API, pointPolygonTest and minAreaRect take floating-point contours,
            // so the points are copied into a MatOfPoint2f.
            MatOfPoint2f contour = new MatOfPoint2f(originalPoints);

            // find the palm
            // 1. inwards/outwards/on-edge
            int[][] inOutMap = new int[palmBounding.width][palmBounding.height];
            // 2. distance to edge
            float[][] distMap = new float[palmBounding.width][palmBounding.height];

            // Both maps are indexed [x][y] relative to the bounding box, so (palmBounding.x + x,
            // palmBounding.y + y) is the matching frame pixel.
            for (int x = 0; x != palmBounding.width; x++) {
                for (int y = 0; y != palmBounding.height; y++) {
                    double dist = Imgproc.pointPolygonTest(
                            contour,
                            new Point(palmBounding.x + x, palmBounding.y + y),
                            false);
                    // The first test gives only a sign: +1 inside, 0 on the edge, -1 outside.
                    // Outside and edge pixels keep that value in distMap. Inside pixels are tested
                    // again to store their distance to the nearest edge, so distMap peaks at the
                    // centres of the largest inscribed circles.
                    distMap[x][y] = inOutMap[x][y] = (int) dist;
                    if (dist == INSIDE) {
                        dist = Imgproc.pointPolygonTest(
                                contour,
                                new Point(palmBounding.x + x, palmBounding.y + y),
                                true);
                        distMap[x][y] = (float) dist;
                    }
                }
            }

            // findPalm returns a centre relative to the bounding box, or null when no interior
            // pixel is a local distance maximum.
            Palm palm = findPalm(src, distMap, inOutMap,
                    palmBounding.width, palmBounding.height,
                    palmBounding.x, palmBounding.y);
            if (palm == null) {
                continue;
            }

            // re-validate whether it is really a palm
            RotatedRect rotatedBoundingRect = Imgproc.minAreaRect(contour);
            // The shorter side of the minimum-area rotated rectangle is compared with the palm
            // diameter. With radius 20 and short side 100 the ratio is 2.5 and passes; any ratio
            // outside 1.2 to 3 rejects the contour.
            double fingerWidth = rotatedBoundingRect.size.height < rotatedBoundingRect.size.width ?
                    rotatedBoundingRect.size.height : rotatedBoundingRect.size.width;
            double validation = fingerWidth / palm.radius / 2;
            if (validation > 3 || validation < 1.2) {
                continue;
            }

            // Got the palm, draw the circle, for debugging
            double palmRadius = palm.radius;
            // Converts the palm centre back to frame coordinates.
            double palmCenterX = palm.x + palmBounding.x;
            double palmCenterY = palm.y + palmBounding.y;
            Point palmCenter = new Point(palmCenterX, palmCenterY);
            Imgproc.circle(src, palmCenter, (int) palmRadius, new Scalar(0, 255, 0),
                    1);

            // find the convex hull to get the inward defect points
            MatOfInt hullIndexVector = new MatOfInt();
            // With a MatOfInt output, convexHull returns indices into the contour, which is the
            // form convexityDefects requires.
            Imgproc.convexHull(original, hullIndexVector);
            int[] hullIndexes = hullIndexVector.toArray();
            MatOfInt4 defectIndexVector = new MatOfInt4();
            Imgproc.convexityDefects(original, hullIndexVector, defectIndexVector);

            // find the vertical slope
            double[] hullPointSquaredDistances = new double[hullIndexes.length];
            // Holds every contour point, not only hull vertices; the hull and defect indices point
            // into this array.
            Point[] hullPoints = original.toArray();
            Point farthestPoint = new Point(0, 0);
            double largestRelative = 0;
            // Finds the hull vertex farthest from the palm centre by comparing squared distances.
            // Its direction becomes the first guess at the finger axis, and the squared distances
            // are kept for the search in the else branch below.
            for (int i = 0; i != hullIndexes.length; i++) {
                double relative = (hullPoints[hullIndexes[i]].x - palmCenterX) *
                        (hullPoints[hullIndexes[i]].x - palmCenterX) +
                        (hullPoints[hullIndexes[i]].y - palmCenterY) *
                                (hullPoints[hullIndexes[i]].y - palmCenterY);
                if (relative > largestRelative) {
                    largestRelative = relative;
                    farthestPoint = hullPoints[hullIndexes[i]];
                }
                hullPointSquaredDistances[i] = relative;
            }
            double fingerVerticalSlope = getSlope(palmCenterX, palmCenterY, farthestPoint.x, farthestPoint.y);

            // special cases for the OK gesture:

            // reference vector: ref axis - p0
            double rotatedXAxis = fingerVerticalSlope + Math.PI / 2;
            // bound starts on the circle of radius 2r, at the axis turned a quarter turn
            // counter-clockwise. The minus on the sine term matches getSlope's upward y.
            Point bound = new Point(palmCenterX + palmRadius * 2 * Math.cos(rotatedXAxis),
                    palmCenterY - palmRadius * 2 * Math.sin(rotatedXAxis));
            // see whether p0 is inside the palm, which means there is
            // an entrance found for the bracelet area (ring and palmn)
            List<Point> possibleLeftEntrance = new ArrayList<>();
            double thd = Math.PI / 100;
            int prevInOut = OUTSIDE;
            // Samples 99 points on that circle, stepping clockwise by π/100 through almost a half
            // turn, so the arc passes through the finger axis. Each change between inside and
            // outside, ignoring points on the edge, records the midpoint between this sample and
            // the last non-edge sample. Samples outside the bounding box count as outside.
            for (int i = 1; i != 100; i++) {
                int x = (int) (palmCenterX + palmRadius * 2 *
                        Math.cos(rotatedXAxis - thd * i));
                int y = (int) (palmCenterY - palmRadius * 2 *
                        Math.sin(rotatedXAxis - thd * i));
                int inOut = OUTSIDE;
                if (x >= palmBounding.x && x < palmBounding.x + palmBounding.width &&
                        y >= palmBounding.y && y < palmBounding.y + palmBounding.height) {
                    inOut = inOutMap[x - palmBounding.x][y - palmBounding.y];
                }
                // prevInOut starts as OUTSIDE, so the first inside sample already counts as an
                // entrance.
                if (inOut != ON && inOut != prevInOut) {
                    possibleLeftEntrance.add(new Point((x + bound.x) / 2,
                            (y + bound.y) / 2));
                }
                if (inOut != ON) {
                    bound.x = x;
                    bound.y = y;
                    prevInOut = inOut;
                }
            }
            List<Point> possibleRightEntrance = new ArrayList<>();
            // The second sweep starts a quarter turn clockwise from the axis and covers the
            // opposite half circle, the side away from the farthest point.
            rotatedXAxis = fingerVerticalSlope - Math.PI / 2;
            bound.x = palmCenterX + palmRadius * 2 * Math.cos(rotatedXAxis);
            bound.y = palmCenterY - palmRadius * 2 * Math.sin(rotatedXAxis);
            prevInOut = OUTSIDE;
            for (int i = 1; i != 100; i++) {
                int x = (int) (palmCenterX + palmRadius * 2 *
                        Math.cos(rotatedXAxis - thd * i));
                int y = (int) (palmCenterY - palmRadius * 2 *
                        Math.sin(rotatedXAxis - thd * i));
                int inOut = OUTSIDE;
                if (x >= palmBounding.x && x < palmBounding.x + palmBounding.width &&
                        y >= palmBounding.y && y < palmBounding.y + palmBounding.height) {
                    inOut = inOutMap[x - palmBounding.x][y - palmBounding.y];
                }
                if (inOut != ON && inOut != prevInOut) {
                    possibleRightEntrance.add(new Point((x + bound.x) / 2,
                            (y + bound.y) / 2));
                }
                if (inOut != ON) {
                    bound.x = x;
                    bound.y = y;
                    prevInOut = inOut;
                }
            }
            // which is the ring? and where is the other side of the bracelet area?
            double braceletCenterX;
            double braceletCenterY;
            // More crossings on the farthest-point side means the fingers lie that way, so the
            // axis is kept.
            if (possibleLeftEntrance.size() > possibleRightEntrance.size()) {
                // left side
                braceletCenterX = palmCenterX - palmRadius * Math.cos(fingerVerticalSlope);
                // The bracelet centre sits one palm radius from the palm centre, opposite the
                // axis. With axis π/2 (straight up), centre (100,100) and radius 20, it is
                // (100,120).
                braceletCenterY = palmCenterY + palmRadius * Math.sin(fingerVerticalSlope);

            } else {
                // right side
                Point ring = hullPoints[hullIndexes[0]];
                double maxSquaredDistance = 0;
                for (int i = 0; i != hullIndexes.length; i++) {
                    Point hullPoint = hullPoints[hullIndexes[i]];
                    double sl = getSlope(palmCenterX, palmCenterY,
                            hullPoint.x, hullPoint.y);
                    sl = Math.abs(sl - fingerVerticalSlope);
                    if (sl > Math.PI / 2 && sl < Math.PI / 2 * 3 &&
                            hullPointSquaredDistances[i] > maxSquaredDistance) {
                        maxSquaredDistance = hullPointSquaredDistances[i];
                        ring = hullPoint;
                    }
                }
                fingerVerticalSlope = getSlope(palmCenterX, palmCenterY,
                        ring.x, ring.y);
                // find this point
                braceletCenterX = palmCenterX - palmRadius * Math.cos(fingerVerticalSlope);
                braceletCenterY = palmCenterY + palmRadius * Math.sin(fingerVerticalSlope);
            }

            // find fingers
            // for each raw hull point, check whether it is in the finger degree range
            // if multiple points found, choose the one that is most distant to the bracelet center
            // only when the finger is no 1 or 0,
            // there is only one finger point that is in the range, which is a no 1
            List<FingerTip> fingerCandidates = new ArrayList<>();
            // hull points of the current bunch, one of them becomes a finger candidate
            List<FingerTip> bunch = new ArrayList<>();
            // prevX is read only once bunch is non-empty, so its starting value has no effect on
            // the first point.
            double prevX = 6;
            boolean falseCandidates = false;

            // These are squared-distance bounds. A bunch's farthest point becomes a finger
            // candidate only if it lies between 2r and 6r from the palm centre, for example
            // between 40 and 120 pixels when r is 20.
            double fingerRound = 4 * palmRadius * palmRadius;
            double hullArea = 36 * palmRadius * palmRadius;

            for (int i : hullIndexes) {
                Point hullPoint = hullPoints[i];
                // Angle of this hull point seen from the bracelet centre, relative to the finger
                // axis. getSlope returns values in (-π, π], so the difference lies strictly
                // between -2π and 2π.
                double hullPointVertSlope = getSlope(braceletCenterX, braceletCenterY,
                        hullPoint.x, hullPoint.y) - fingerVerticalSlope;
                double x = Math.abs(hullPointVertSlope);
                // True within a quarter turn of the axis on either side; the second test covers
                // differences that wrapped past a half turn.
                boolean inRange = (x < Math.PI / 2 || x > Math.PI / 2 * 3);
                if (inRange) {
                    // prevent boundings with different edge orientation
                    double sl = Math.abs(x - prevX);
                    // An angle jump larger than BUNCH_THRESHOLD from the previous hull point
                    // closes the current bunch before this point starts a new one.
                    if (sl > BUNCH_THRESHOLD && sl < BUNCH_THRESHOLD_REV &&
                            bunch.size() > 0) {
                        // choose the most distant one
                        int farthestIdx = 0;
                        double maxDist = (palmCenterX - bunch.get(0).point.x) *
                                (palmCenterX - bunch.get(0).point.x) +
                                (palmCenterY - bunch.get(0).point.y) *
                                        (palmCenterY - bunch.get(0).point.y);
                        for (int j = 0; j != bunch.size(); j++) {
                            double dist = (palmCenterX - bunch.get(j).point.x) *
                                    (palmCenterX - bunch.get(j).point.x) +
                                    (palmCenterY - bunch.get(j).point.y) *
                                            (palmCenterY - bunch.get(j).point.y);
                            if (dist > maxDist) {
                                farthestIdx = j;
                                maxDist = dist;
                            }
                        }
                        // A tip at or beyond 6r means the contour reaches too far for a hand, so
                        // the whole contour is dropped. A tip inside 2r is discarded without any
                        // other effect.
                        if (maxDist > fingerRound && maxDist < hullArea) {
                            fingerCandidates.add(bunch.get(farthestIdx));
                        } else if (maxDist >= hullArea) {
                            // false candidates
                            falseCandidates = true;
                            break;
                        }
                        bunch.clear();
                    }
                    bunch.add(new FingerTip(hullPoint, i, hullPointVertSlope));
                } else if (bunch.size() > 0) {
                    // choose the most distant one
                    int farthestIdx = 0;
                    // An out-of-range hull point closes a bunch the same way an angle jump does.
                    double maxDist = (palmCenterX - bunch.get(0).point.x) *
                            (palmCenterX - bunch.get(0).point.x) +
                            (palmCenterY - bunch.get(0).point.y) *
                                    (palmCenterY - bunch.get(0).point.y);
                    for (int j = 0; j != bunch.size(); j++) {
                        double dist = (palmCenterX - bunch.get(j).point.x) *
                                (palmCenterX - bunch.get(j).point.x) +
                                (palmCenterY - bunch.get(j).point.y) *
                                        (palmCenterY - bunch.get(j).point.y);
                        if (dist > maxDist) {
                            farthestIdx = j;
                            maxDist = dist;
                        }
                    }
                    if (maxDist > fingerRound && maxDist < hullArea) {
                        fingerCandidates.add(bunch.get(farthestIdx));
                    } else if (maxDist >= hullArea) {
                        // false candidates
                        falseCandidates = true;
                        break;
                    }
                    bunch.clear();
                }
                // Updated for every hull point, including out-of-range ones, so each jump is
                // measured from the immediately preceding vertex.
                prevX = x;

            }
            // handle the last bunch
            if (bunch.size() > 0) {
                // choose the most distant one
                int farthestIdx = 0;
                // Same selection as above, applied to the bunch still open when the hull ends; no
                // break is needed here.
                double maxDist = (palmCenterX - bunch.get(0).point.x) *
                        (palmCenterX - bunch.get(0).point.x) +
                        (palmCenterY - bunch.get(0).point.y) *
                                (palmCenterY - bunch.get(0).point.y);
                for (int i = 0; i != bunch.size(); i++) {
                    double dist = (palmCenterX - bunch.get(i).point.x) *
                            (palmCenterX - bunch.get(i).point.x) +
                            (palmCenterY - bunch.get(i).point.y) *
                                    (palmCenterY - bunch.get(i).point.y);
                    if (dist > maxDist) {
                        farthestIdx = i;
                        maxDist = dist;
                    }
                }
                if (maxDist > fingerRound && maxDist < hullArea) {
                    fingerCandidates.add(bunch.get(farthestIdx));
                } else if (maxDist >= hullArea) {
                    falseCandidates = true;
                }
                bunch.clear();
            }

            // Fewer than three tips cannot form either gesture this code reports.
            if (falseCandidates || fingerCandidates.size() < 3) {
                continue;
            }

            // wrong edges are still there,
            // filter them out in two dimensions:
            // 1. slope
            // 2. power of the hull
            double angle = Math.abs(
                    fingerCandidates.get(0).angle -
                            fingerCandidates.get(fingerCandidates.size() - 1).angle);

            // The hull is circular, so one finger can appear as both the first and the last
            // candidate. If their angles nearly match, the one nearer the bracelet centre is
            // removed.
            if (angle < BUNCH_THRESHOLD || angle > BUNCH_THRESHOLD_REV) {
                // multi-edge issue
                double dist1 = distance(fingerCandidates.get(0).point, new Point(braceletCenterX, braceletCenterY));
                double dist2 = distance(fingerCandidates.get(fingerCandidates.size() - 1).point,
                        new Point(braceletCenterX, braceletCenterY));
                if (dist1 > dist2) {
                    fingerCandidates.remove(fingerCandidates.size() - 1);
                } else {
                    fingerCandidates.remove(0);
                }
            }

            if (fingerCandidates.size() < 3) {
                continue;
            }

            // find concave spots first, then check whether every finger is in the range of
            // a possible finger gaps
            List<DefectPoint> candidateFingerGaps = new ArrayList<>();
            // Four ints per defect: start index, end index, farthest-point index, and depth times
            // 256.
            int[] defectArray = defectIndexVector.toArray();
            // check threshold with respect to the palm radius
            double convexDefectThreshold = palmRadius * 0.75;

            for (int i = 0; i != defectArray.length / 4; i++) {
                Point defectPoint = hullPoints[defectArray[i * 4 + 2]];
                // Integer division turns the fixed-point depth into whole pixels.
                double dist = defectArray[i * 4 + 3] / 256;
                // Shallow defects, up to 0.75 palm radii deep, are not treated as finger gaps.
                if (dist <= convexDefectThreshold) {
                    continue;
                }
                // distance returns a squared value, hence the square root. The defect's distance
                // from the bracelet centre plus its depth must stay within 6r.
                if (Math.sqrt(distance(new Point(braceletCenterX, braceletCenterY), defectPoint)) + dist >
                        palmRadius * 6) {
                    continue;
                }

                DefectPoint candidateGap = new DefectPoint(defectArray[i * 4],
                        defectArray[i * 4 + 1], defectArray[i * 4 + 2],
                        defectArray[i * 4 + 3]);
                candidateFingerGaps.add(candidateGap);
                Imgproc.circle(src, defectPoint, 3, new Scalar(255, 0, 0), 1);
            }

            // Three fingers need at least two gaps between them.
            if (candidateFingerGaps.size() < 2) {
                continue;
            }

            // special cases for 3-fingered gesture
            Collections.sort(fingerCandidates, new Comparator<FingerTip>() {
                // Orders candidates by ascending angle, so neighbours in the list are neighbouring
                // fingers around the bracelet centre.
                @Override
                public int compare(FingerTip fingerTip, FingerTip t1) {
                    if (fingerTip.angle > t1.angle) {
                        return 1;
                    }
                    return fingerTip.angle == t1.angle ? 0 : -1;
                }
            });

            // Rebasing by the first candidate's contour index puts that candidate at fixedIdx 0.
            // Adding the length before % keeps the result non-negative: with 200 contour points
            // and offset 150, index 20 becomes 70.
            int offset = fingerCandidates.get(0).idx;

            for (FingerTip fingerCandidate : fingerCandidates) {
                fingerCandidate.fixedIdx = (fingerCandidate.idx - offset + hullPoints.length) %
                        hullPoints.length;
            }

            // Defect indices get the same shift so they compare directly with finger positions.
            for (DefectPoint candidateFingerGap : candidateFingerGaps) {
                candidateFingerGap.fixedDefectPointIdx =
                        (candidateFingerGap.defectPointIdx - offset + hullPoints.length) %
                            hullPoints.length;
            }

            // One entry per candidate: 0 unset, 1 finger backed by a gap, 2 noise.
            int[] categorize = new int[fingerCandidates.size()];

            // to determine whether the sequence is inscreasing or decreasing
            // which depends on the offset of the reference index
            boolean increase = fingerCandidates.get(0).fixedIdx < fingerCandidates.get(1).fixedIdx &&
                    fingerCandidates.get(1).fixedIdx < fingerCandidates.get(2).fixedIdx;

            // The rebased indices are taken to rise along the contour when the first three
            // candidates rise, and to fall otherwise; fingerCandidates has at least three entries
            // here.
            for (int i = 0; i != categorize.length - 1; i++) {
                FingerTip ft1 = fingerCandidates.get(i);
                FingerTip ft2 = fingerCandidates.get(i + 1);
                boolean contain = false;
                for (int j = 0; j != candidateFingerGaps.size(); j++) {
                    DefectPoint fg = candidateFingerGaps.get(j);
                    // A gap confirms a pair only if its rebased index lies between the two tips
                    // and the line from the bracelet centre through the gap separates them.
                    if (increase) {
                        if (fg.fixedDefectPointIdx >= ft1.fixedIdx &&
                                fg.fixedDefectPointIdx <= ft2.fixedIdx &&
                                isBetween(hullPoints[fg.defectPointIdx], new Point(braceletCenterX, braceletCenterY),
                                        ft1.point, ft2.point)) {
                            contain = true;
                            break;
                        }
                    } else {
                        // In the falling case a tip at 0 sits at the seam, so the gap must lie
                        // between ft2 and the end of the contour.
                        if (ft1.fixedIdx == 0) {
                            if (fg.fixedDefectPointIdx >= ft2.fixedIdx &&
                                    isBetween(hullPoints[fg.defectPointIdx], new Point(braceletCenterX, braceletCenterY),
                                            ft1.point, ft2.point)) {
                                contain = true;
                                break;
                            }
                        } else {
                            if (fg.fixedDefectPointIdx <= ft1.fixedIdx &&
                                    fg.fixedDefectPointIdx >= ft2.fixedIdx &&
                                    isBetween(hullPoints[fg.defectPointIdx], new Point(braceletCenterX, braceletCenterY),
                                            ft1.point, ft2.point)) {
                                contain = true;
                                break;
                            }
                        }
                    }
                }
                // Trace with three tips and a gap only between tips 0 and 1: step 0 gives [1,1,0];
                // step 1 finds no gap and, since tip 1 is already 1, marks tip 2 as 2, giving
                // [1,1,2]. A later pair can still raise a 2 to 1.
                if (contain) {
                    if (categorize[i] == 0) {
                        categorize[i] = 1;
                    }
                    categorize[i + 1] = 1;
                } else {
                    if (categorize[i] == 1) {
                        categorize[i + 1] = 2;
                    } else {
                        categorize[i] = 2;
                    }
                }
            }

            List<FingerTip> fixedFingers = new ArrayList<>();
            int noisePoints = 0;
            // Any entry other than 1, including a last entry left at 0, counts as noise.
            for (int i = 0; i != categorize.length; i++) {
                if (categorize[i] == 1) {
                    fixedFingers.add(fingerCandidates.get(i));
                } else {
                    noisePoints++;
                }
            }
            fingerCandidates.clear();

            // draw the candidate type
            for (FingerTip fingerCandidate : fixedFingers) {
                Imgproc.line(src, new Point(braceletCenterX, braceletCenterY),
                        fingerCandidate.point, new Scalar(255, 0, 0), 1);
            }

            // finger number, handle the circumstance where some fake fingers are detected
            if (fixedFingers.size() < 3 || (fixedFingers.size() < 5 && noisePoints >= 2)) {
                // Rejects fewer than three fingers, or fewer than five fingers with two or more
                // noise points.
                continue;
            }

            int type = classify(palmCenter, new Point(braceletCenterX, braceletCenterY),
                    palmRadius, fixedFingers, hullPoints, defectIndexVector);

            if (type != RecognitionResult.UNKNOWN) {
                Imgproc.rectangle(src, palmBounding.tl(), palmBounding.br(),
                        new Scalar(255, 0, 0), 2);
                // Only type, palm centre and bounding box are filled in; the bitmap stays null.
                results.add(new RecognitionResult(type, null,
                        palmCenter, palmBounding));

            }
        }
        src.release();
        // Contour matrices are released only after the loop, because filteredContours holds the
        // same objects.
        for (MatOfPoint contour : contours)
            contour.release();
        return results;
    }

    /**
     * Returns a single-channel mask that is 255 where the blurred pixel's HSV values fall in the
     * skin range and 0 elsewhere; src itself is not changed.
     */
    private static Mat skinDetect(Mat src) {
        int width = src.cols();
        int height = src.rows();
        int wh = width * height;

        Mat blurImage = new Mat();

        // The Gaussian blur followed by the median blur smooths noise, so the mask has fewer
        // speckles and holes.
        Imgproc.GaussianBlur(src, blurImage, new Size(3, 3), 5, 5);
        Imgproc.medianBlur(blurImage, blurImage, 5);

        // RGB -> HSV
        // skin color in RGB: R>G>B, lr/lg depends on lighting, better check HSV channel

        Mat hsv = new Mat();
        // For 8-bit data OpenCV scales hue to 0..180 and keeps S and V in 0..255. The output has
        // three channels, so hsvImg holds three bytes per pixel in row order.
        Imgproc.cvtColor(blurImage, hsv, Imgproc.COLOR_RGB2HSV);

        byte[] hsvImg = new byte[wh * 3];
        hsv.get(0, 0, hsvImg);

        // output image
        Mat dstImg = new Mat(height, width, CvType.CV_8UC1);
        byte[] dstImgByte = new byte[wh];

        // OpenCV H: 0-180, S, V: 0-255
        for (int i = 0; i != height; i++) {
            for (int j = 0; j != width; j++) {
                // & 0xFF turns Java's signed bytes back into 0..255.
                int h = hsvImg[i * width * 3 + j * 3] & 0xFF;
                int s = hsvImg[i * width * 3 + j * 3 + 1] & 0xFF;
                int v = hsvImg[i * width * 3 + j * 3 + 2] & 0xFF;

                // Skin means a reddish hue at either end of the hue circle, moderate saturation,
                // and a brightness of at least 102. Pixels that do not match stay 0 from array
                // initialisation.
                if (((h >= 0 && h <= 13) || (h >= 150 && h <= 180)) &&
                        (s >= 42 && s <= 153 &&
                        v >= 102)) {
                    dstImgByte[i * width + j] = (byte) 0xFF;
                }
            }
        }

        dstImg.put(0, 0, dstImgByte);
        blurImage.release();
        hsv.release();
        // add border
        Imgproc.rectangle(dstImg, new Point(0, 0),
                new Point(width - 1, height - 1),
                new Scalar(0, 0, 0), 5);

        // The black 5-pixel rectangle drawn above blanks a band along the image edges, so no skin
        // pixel sits on the image border.
        return dstImg;
    }

    /**
     * Starts at contour 0 and follows next-sibling links in the RETR_TREE hierarchy, whose rows
     * are [next, previous, first child, parent]. A contour without children needs only an area
     * above threshold. One with children is also kept when its direct children's areas sum to less
     * than a quarter of its own: 2000 of 10000 passes, 3000 does not.
     */
    private static void filterContours(List<MatOfPoint> multipleContour,
                                       List<MatOfPoint> singleContour,
                                       Mat hierarchy, double threshold) {
        int[] hier = new int[multipleContour.size() * 4];
        hierarchy.get(0, 0, hier);
        for (int i = 0; i != -1; i = hier[i * 4]) {
            if (hier[i * 4 + 2] == -1 &&
                    Imgproc.contourArea(multipleContour.get(i)) > threshold) {
                singleContour.add(multipleContour.get(i));
            } else {
                int child = hier[i * 4 + 2];
                double grandPaLen = Imgproc.contourArea(multipleContour.get(i));
                if (grandPaLen > threshold) {
                    double childLen = 0;
                    while (child != -1) {
                        childLen += Imgproc.contourArea(multipleContour.get(child));
                        // Walks the children through their next-sibling links, so grandchildren
                        // are not counted.
                        child = hier[child * 4];
                    }
                    if (childLen/grandPaLen < CONTOUR_HOLLOW_AREA_RATIO_THD) {
                        singleContour.add(multipleContour.get(i));
                    }
                }
            }
        }
    }

    /**
     * Decides the gesture from the confirmed fingertips, which arrive sorted by angle.
     */
    private static int classify(Point palmCenter, Point braceletCenter,
                                double palmRadius, List<FingerTip> fixedFingers,
                                Point[] hullPoints, MatOfInt4 defectIndexVector) {
        // calculate finger radius
        double longFinger = 0.0;
        double shortFinger = 1000000000;

        // distance gives squared lengths, so the 3.24 limit on their ratio means the longest
        // finger may be at most 1.8 times the shortest.
        for (int i = 0; i != fixedFingers.size(); i++) {
            double fingerLen = distance(braceletCenter, fixedFingers.get(i).point);

            if (fingerLen < shortFinger) {
                shortFinger = fingerLen;
            }
            if (fingerLen > longFinger) {
                longFinger = fingerLen;
            }
        }
        if (longFinger / shortFinger > 3.24) {
            return RecognitionResult.UNKNOWN;
        }
        // Five fingers is HI. Three fingers whose outer angles differ by less than a quarter turn,
        // allowing for wrap, is OK. Four, or more than five, falls through to UNKNOWN.
        if (fixedFingers.size() == 5) {
            return RecognitionResult.HI;
        }
        if (fixedFingers.size() == 3) {
            double angle = Math.abs(fixedFingers.get(0).angle - fixedFingers.get(2).angle);
            if (angle < Math.PI / 2 || angle > Math.PI / 2 * 3) {
                return RecognitionResult.OK;
            }
        } else {
            Log.e("finger number", "wrong " + fixedFingers.size());
        }
        return RecognitionResult.UNKNOWN;
    }

    /**
     * Squared Euclidean distance; callers either compare it with squared bounds or take the root
     * themselves.
     */
    private static double distance(Point p1, Point p2) {
        return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
    }

    /**
     * Direction from (curX, curY) to (x, y) in radians within (-π, π], with y flipped so up is
     * positive. From (0,0) to (-1,-1), which is up and to the left in the image, atan gives -π/4
     * and the left-side correction adds π, giving 3π/4.
     */
    private static double getSlope(double curX, double curY, double x, double y) {
        if (curX != x) {
            double angle = Math.atan((curY - y) / (x - curX));
            if (x < curX) {
                if (y > curY) {
                    angle -= Math.PI;
                } else {
                    angle += Math.PI;
                }
            }
            return angle;
        }
        // A point straight below gives -π/2; a point straight above, or the same point, gives π/2.
        return y > curY ? -Math.PI / 2 : Math.PI / 2;
    }

    /**
     * Picks the palm centre from local maxima of the distance map. distThd holds inscribed
     * distances and inOutMap the inside/outside signs, both indexed [x][y] in bounding-box
     * coordinates.
     */
    private static Palm findPalm(Mat src, float[][] distThd, int[][] inOutMap, int width,
                                 int height, int offsetX, int offsetY) {
        List<Palm> candidates = new ArrayList<>();
        
        // Skipping two pixels at each border keeps neighbour lookups inside the arrays. A
        // candidate must be more than 1 pixel deep and larger than each listed neighbour.
        for (int x = 2; x != width - 2; x++) {
            for (int y = 2; y != height - 2; y++) {
                if (distThd[x][y] > 1 &&
                        distThd[x][y] > distThd[x - 1][y - 1] && distThd[x][y] > distThd[x][y - 1] &&
                        distThd[x][y] > distThd[x + 1][y] && distThd[x][y] > distThd[x + 1][y + 1] &&
                        distThd[x][y] > distThd[x][y + 1] && distThd[x][y] > distThd[x - 1][y + 1] &&
                        distThd[x][y] > distThd[x - 1][y]) {
                    candidates.add(new Palm(x, y, distThd[x][y]));
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // Sorts largest radius first, so a candidate can only be covered by a bigger one.
        Collections.sort(candidates, new Comparator<Palm>() {
            @Override
            public int compare(Palm palm, Palm t1) {
                float difference = t1.radius - palm.radius;
                return difference == 0 ? 0 : (difference > 0 ? 1 : -1);
            }
        });

        boolean[] isCover = new boolean[candidates.size()];

        // Suppresses each smaller candidate whose centre lies within a larger survivor's radius.
        // Index 0 is never covered, so filterCandidates always has at least one entry.
        for (int i = 0; i != isCover.length - 1; i++) {
            if (isCover[i]) {
                continue;
            }
            Palm p1 = candidates.get(i);
            for (int j = i + 1; j != isCover.length; j++) {
                if (isCover[j]) {
                    continue;
                }
                Palm p2 = candidates.get(j);
                double square = (p1.x - p2.x) * (p1.x - p2.x) +
                        (p1.y - p2.y) * (p1.y - p2.y);
                // assert p1 larger than p2
                if (square <= p1.radius * p1.radius) {
                    isCover[j] = true;
                }
            }
        }

        List<Palm> filterCandidates = new ArrayList<>();
        for (int i = 0; i != isCover.length; i++) {
            if (isCover[i]) {
                continue;
            }
            filterCandidates.add(candidates.get(i));
        }

        // Defaults to the largest surviving circle, which stays chosen unless another circle gets
        // strictly more crossings.
        Palm correctPalm = filterCandidates.get(0);
        int maxInOutTime = 0;

        int[][] translate = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

        // Walks a square of half-side k = (int)(1.6 r) around each candidate, starting at its
        // top-left corner, and counts transitions between inside and outside. Fingers and the
        // wrist crossing that square give a real palm the highest count.
        for (Palm p : filterCandidates) {
            int prevVal = IDLE;

            int[] prevPosition = new int[2];
            prevPosition[0] = p.x - (int) (1.6 * p.radius);
            prevPosition[1] = p.y - (int) (1.6 * p.radius);
            int inOutTime = 0;

            // The walk takes 8k steps, 2k per side, and i/k/2 selects right, down, left, then up.
            // With r = 10, k is 16 and the walk takes 128 steps, 32 per side.
            for (int i = 0; i != (int) (1.6 * p.radius) * 8; i++) {
                int val;
                if (prevPosition[0] < 0 || prevPosition[0] >= width ||
                    prevPosition[1] < 0 || prevPosition[1] >= height) {
                    // Positions off the bounding box count as outside but do not add a transition
                    // by themselves.
                    val = OUTSIDE;
                } else {
                    int pos = inOutMap[prevPosition[0]][prevPosition[1]];
                    if (prevVal != IDLE) {
                        // Leaving the edge for inside or outside counts as one transition, and so
                        // does a direct inside/outside sign flip; stepping onto the edge does not.
                        if (prevVal == ON) {
                            if (pos == ON) {
                                val = ON;
                            } else {
                                val = pos > 0 ? INSIDE : OUTSIDE;
                                inOutTime++;
                            }
                        } else {
                            if (pos * prevVal < 0) {
                                val = pos > 0 ? INSIDE : OUTSIDE;
                                inOutTime++;
                            } else {
                                if (pos == ON) {
                                    val = ON;
                                } else {
                                    val = prevVal;
                                }
                            }
                        }
                    } else {
                        if (pos == ON) {
                            val = ON;
                        } else {
                            val = pos > 0 ? INSIDE : OUTSIDE;
                        }
                    }
                }
                prevVal = val;
                prevPosition[0] += translate[i / (int) (1.6 * p.radius) / 2][0];
                prevPosition[1] += translate[i / (int) (1.6 * p.radius) / 2][1];
            }

            if (inOutTime > maxInOutTime) {
                maxInOutTime = inOutTime;
                correctPalm = p;
            }
        }

        return correctPalm;
    }

    /**
     * True when the two tips lie on opposite sides of, or on, the line from the bracelet centre
     * through the point, shown by cross products of opposite sign or a zero.
     */
    private static boolean isBetween(Point point, Point braceletCenter,
                                     Point segmentStart, Point segmentEnd) {
        return polarAngle(braceletCenter, point, segmentStart) *
                polarAngle(braceletCenter, point, segmentEnd) <= 0;
    }

    /**
     * Cross product of (defect − bracelet centre) and (hull point − defect); its sign tells which
     * side of that line the hull point lies on.
     */
    private static double polarAngle(Point braceletCenter,
                                     Point pointOnDefect, Point pointOnHull) {
        return (pointOnDefect.x - braceletCenter.x) * (pointOnHull.y - pointOnDefect.y) -
                (pointOnHull.x - pointOnDefect.x) * (pointOnDefect.y - braceletCenter.y);
    }
}
