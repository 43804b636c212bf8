@echo off
if not exist tmp mkdir tmp
if not exist out mkdir out
for %%f in (*.jpg *.png *.tif) do (
copy "%%f" "tmp\_%%f"
