/*
 * Single-method interface giving access to a current SeriesImageModel.
 */
package elbelor.vm;

public interface IFinalViewport {
	SeriesImageModel getCurrentSi();
}
