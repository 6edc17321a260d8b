@echo off
rem Stand-in for the Amper command line wrapper: prints the command it was asked to run.
echo amper %*
